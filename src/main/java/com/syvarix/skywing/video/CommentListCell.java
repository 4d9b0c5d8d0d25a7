/*
 * Fills one comment row from a JSON object: the score goes to the rating bar, and the comment text
 * and nickname go to text views. The time is formatted before it is shown. All four views are
 * annotation-bound fields of the layout named on the class.
 */
package com.syvarix.skywing.video;

import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.injector.LayoutInjector;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.framework.widget.JSONObjectListViewItem;
import com.syvarix.skywing.R;
import com.syvarix.skywing.util.CommonUtil;

@LayoutInjector(id = R.layout.comment_list_item)
public class CommentListCell extends JSONObjectListViewItem{

	@ViewInjector(id = R.id.comment_time_txt)
	private TextView timeTxt;
	
	@ViewInjector(id = R.id.comment_ratingBar)
	private RatingBar ratingBar;
	
	@ViewInjector(id = R.id.comment_content_txt)
	private TextView commentTxt;
	
	@ViewInjector(id = R.id.comment_name_txt)
	private TextView nickNameTxt;
	
	@Override
	public void setViews(JSONObject dataJsonObj) {
		// fastjson's getFloatValue gives 0 for a missing key, so an unscored comment shows no
		// stars.
		float score = dataJsonObj.getFloatValue("score");
		ratingBar.setRating(score);
		
		String comment = dataJsonObj.getString("comment");
		commentTxt.setText(comment);
		
		String nickName = dataJsonObj.getString("nickName");
		nickNameTxt.setText(nickName);
		
		// The time is read as a long and formatted by CommonUtil.formatDate; a missing value reads
		// as 0.
		String time = CommonUtil.formatDate(dataJsonObj.getLongValue("time"));
		timeTxt.setText(time);
	}

}
