/*
 * Marker classes used as EventBus event types: subscribers are chosen by the class that is posted,
 * so most carry no data. Only skipToIndexActivityEvent holds a value, an int index, which
 * BlankFragmentCommon posts as 0.
 */
package com.midelio.xifei.eventbus;

public class Event {
    /**
     * 退出成功事件
     */
    public static class LogoutSuccess{}

    /**
     * 注册成功
     */
    public static class RegisterSuccess{}

    /**
     * 登陆成功
     */
    public static class LoginSuccess{}

    /**
     * 切换首页变量
     */
    public static class skipToIndexActivityEvent{
        private int index;
        public skipToIndexActivityEvent(int index){
            this.index = index;
        }
        public int getIndex(){
            return  index;
        }
    }

    /**
     * 支付成功通知
     */
    public static class PaySuccess{}

    /**
     * 清除购物车
     */
    public static class ClearWebView{}
}
