/*
 * Shows the user's virtual actors in an expandable list. The list is filled either from one named
 * group in the shared AllFileList or by a fresh load through VirtualActorManager. The manager is
 * built with this activity, which implements its UpdateListener, and with updateHandler, whose
 * what==1 messages redraw the rows. Tapping a group whose actor is not activated sends a logged-in
 * user to ActivationActivity, and a RESULT_OK return reloads the actors. Manager downloads are
 * paused in onPause and resumed in onResume.
 */
package com.syvarix.skywing.vitualactor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.model.ActorGroup;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.VirtualActor;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.VirtualActorManager;

import java.util.List;

public class VirtualActorActivity extends BaseActivity implements View.OnClickListener
        , ExpandableListView.OnGroupClickListener, VirtualActorManager.UpdateListener {

    /**
     * Marked with click = true; onClick handles this id and head_back, both of which finish the
     * screen.
     */
    @ViewInjector(click = true, id = R.id.head_back_text)
    private TextView mHeadBackTxt;
    @ViewInjector(click = true, id = R.id.head_title)
    private TextView mHeadTitlTxt;
    @ViewInjector(click = true, id = R.id.head_back)
    private View headBack;
    @ViewInjector(id = R.id.head_right_image)
    private Button mHeadRightBtn;

    @ViewInjector(id=R.id.network_status_ll)
    private View mNetworkLayout;

    private VirtualActorManager actorManager;
    private ActorExpandableListAdapter adapter;
    @ViewInjector(id = R.id.virtual_list)
    private ListView mListView;

    @ViewInjector(id = R.id.virtual_expandablelist)
    private ExpandableListView mExpandableListView;

    /**
     * Assigned only when the GroupName extra is present; otherwise it stays null.
     */
    private List<ActorGroup> actorGroups;

    /**
     * When the adapter reports no groups, the empty_view_text view is shown in place of the list.
     */
    private void setupEmptyView() {
        View emptyView = findViewById(R.id.empty_view_text);
        mExpandableListView.setEmptyView(emptyView);
    }

    /**
     * Uses requestCode (2) so that onActivityResult can match the reply to this launch.
     */
    private void startActivation(){
        Intent intent = new Intent(this,ActivationActivity.class);
        startActivityForResult(intent,requestCode);
    }

    /**
     * With isLoad true, the adapter's data is replaced by the actor list currently held in
     * AllFileList; with false, only the existing rows are redrawn. The null checks matter because
     * the manager is created before the adapter in onCreate, so an early callback would find no
     * adapter yet.
     */
    @Override
    public void onActorsChanged(boolean isLoad) {
        if(isLoad){
            List<VirtualActor> items = AllFileList.getIns().getActors();
            if(adapter!=null){
                adapter.setActors(items);
            }
        }else{
            if(adapter!=null){
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void refreshList(){
        SkyWingLog.logDebug("asset change thread="+Thread.currentThread().getName());
        if(adapter!=null)adapter.notifyDataSetChanged();
    }

    /**
     * Created with no looper argument on the thread that builds the activity, so refreshList runs
     * there; the thread name is logged to show which thread it is. Only what==1 is acted on, and
     * other codes are ignored.
     */
    private Handler updateHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshList();
                    break;
            }
        }
    };
    /**
     * The onActivityResult parameter has the same name, so that method compares against
     * this.requestCode.
     */
    private int requestCode = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SkyWingLog.logDebug("request=" + requestCode + ":resultCode=" + resultCode);
        // Only a RESULT_OK reply to the activation launch triggers a reload; cancelled replies and
        // other request codes leave the list as it is.
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                actorManager.loadActors();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back_text:
            case R.id.head_back:
                // The caller always receives RESULT_OK when the user backs out through the header.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The injected header views are used right after this call, so they must not be touched
        // before it.
        super.onCreate(savedInstanceState);
        mHeadTitlTxt.setText(getString(R.string.my_actor));
        mHeadRightBtn.setVisibility(View.GONE);
        actorManager = new VirtualActorManager(this, updateHandler);
        adapter = new ActorExpandableListAdapter(this,actorManager);
        mExpandableListView.setAdapter(adapter);
        mExpandableListView.setOnGroupClickListener(this);
        setupEmptyView();
        // A non-empty GroupName shows that cached group's actors without calling loadActors. The
        // first group whose name matches wins, and if none matches, setActors is never called.
        // Example: "Team" with groups [A, Team, Team] uses the second entry.
        String groupName = getIntent().getStringExtra("GroupName");
        SkyWingLog.logDebug("groupName="+groupName);
        if(!TextUtils.isEmpty(groupName)){
            actorGroups = AllFileList.getIns().getActorGroups();
            SkyWingLog.logDebug("groups.size="+actorGroups.size());
            for(ActorGroup group:actorGroups){
                if(groupName.equals(group.getGroupName())){
                    List<VirtualActor> items = group.getGroups();
                    adapter.setActors(items);
                    break;
                }
            }
        }else{
            actorManager.loadActors();
        }
        setNetworkStatusView(mNetworkLayout);
    }

    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hideProgress();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgress();
    }

    /**
     * Returning true consumes the click, so the group does not expand; this happens only when
     * activation is started. In every other case, false is returned and the list's normal
     * expand/collapse applies. Groups that are not VirtualActor objects are ignored.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        boolean result = false;
        SkyWingLog.logDebug("groupPosition="+groupPosition);
        Object object = parent.getExpandableListAdapter().getGroup(groupPosition);
        if(object instanceof VirtualActor){
            VirtualActor actor = (VirtualActor)object;
            SkyWingLog.logDebug("actorId="+actor.getId());
            //do nothing to white actor
            if(!VirtualActor.ACTIVITED.equals(actor.getEnabled())){
                SelfDataHandler handler = SelfDataHandler.getInstance();
                // A user who is not logged in only sees a message and the click is not consumed.
                if(!handler.isLoggedIn()){
                    showMsg(getString(R.string.please_login));
                }else{
                    startActivation();
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with resumeDownloads in onResume, so downloads run only while the screen is
        // in the foreground.
        actorManager.pauseDownloads();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SkyWingLog.logDebug("get");
    }

    @Override
    protected void onResume() {
        super.onResume();
        actorManager.resumeDownloads();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SkyWingLog.logDebug("save");
    }
}
