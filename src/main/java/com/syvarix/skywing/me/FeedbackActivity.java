/*
 * Screen that only lets the user leave: the back arrow and the back text are both registered for
 * clicks through the injector annotations, and onClick finishes the activity for either. onCreate
 * adds nothing past the base setup, and the bound title view is not written here.
 */
package com.syvarix.skywing.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    @ViewInjector(click = true, id = R.id.head_back)
    private View $head_back;

    @ViewInjector(click = true, id = R.id.head_back_text)
    private View mHeadBackTxt;

    @ViewInjector(id = R.id.head_title)
    private TextView $head_title;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back_text:
            case R.id.head_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
