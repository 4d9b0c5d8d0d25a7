/*
 * Parameter list of name/value pairs that rejects entries whose value TAStringUtils.isEmpty
 * reports as empty.
 */
package com.syvarix.framework.orm;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <只保存非空值的参数列表>
 * 
 */
public class TAArrayList extends ArrayList<NameValuePair> {
    private static final long serialVersionUID = 1L;

    /**
     * 定制一个只能动态添加的list参数,其中只能添加value不为null或""的值
     * 
     * @param key
     * @param value
     * @return 是否添加成功
     */
    public boolean add(String key, String value) {
        return this.add(new BasicNameValuePair(key, value));
    }

    @Override
    public boolean add(NameValuePair params) {
        // Such pairs are dropped and false is returned; addAll and indexed add do not pass through
        // this check.
        return (TAStringUtils.isEmpty(params.getValue())) ? false : super
                .add(params);
    }

}
