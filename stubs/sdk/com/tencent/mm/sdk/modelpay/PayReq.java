// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a WeChat Pay request.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;

/** c appId, d partnerId, e prepayId, f nonceStr, g timeStamp, h packageValue, i sign. */
public class PayReq extends BaseReq {
	public String c;
	public String d;
	public String e;
	public String f;
	public String g;
	public String h;
	public String i;

	@Override
	public int getType() {
		return ConstantsAPI.COMMAND_PAY_BY_WX;
	}
}
