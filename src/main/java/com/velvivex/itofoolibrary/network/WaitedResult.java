/*
 * Races a network reply against a timeout and reports the outcome to a WaitTimeout callback, using
 * the shared _done flag so the outcome is reported once. run() either reports a net error at once
 * or schedules a timeout on the main-thread handler. WaitedJsonResult is itself an OnJsonResult
 * and forwards the first JSON result. Whichever of reply or timeout arrives first wins, and the
 * later one is ignored. Each outcome is followed by onCompleted.
 */
package com.velvivex.itofoolibrary.network;

import com.velvivex.itofoolibrary.BaseApplication;

public class WaitedResult {

    protected WaitTimeout _waitCallback;
    protected long _waitTimeInMillion;
    protected boolean _done;

    public static WaitedResult waitForResult(WaitJsonTimeout callback, long waitTime){
        return new WaitedJsonResult(callback, waitTime);
    }

    public WaitedResult(WaitTimeout callback, long waitTime){
        _waitCallback = callback;
        _waitTimeInMillion = waitTime;
    }

    /**
     * With a network present, the delay is in milliseconds. The posted check reports a timeout
     * only if no result has set _done by the time it runs.
     */
    public void run(){
        if(!Network.isNetworkConnected()){
            _done = true;
            _waitCallback.onNetError();
            _waitCallback.onCompleted();
        }
        else{
            BaseApplication.sharedApplication().getMainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(_done){
                        return;
                    }

                    _done = true;
                    _waitCallback.onTimeout();
                    _waitCallback.onCompleted();
                }
            }, _waitTimeInMillion);
        }
    }



    public static class WaitedJsonResult extends WaitedResult implements Network.OnJsonResult
    {
        public WaitedJsonResult(WaitedResult.WaitJsonTimeout callback, long waitTime) {
            super(callback, waitTime);
        }

        protected WaitedResult.WaitJsonTimeout getCallback(){
            return (WaitedResult.WaitJsonTimeout) _waitCallback;
        }

        @Override
        public void onJsonResult(long userData, String json, int flags) {
            if(_done){
                return;
            }

            _done = true;
            getCallback().onJsonResult(userData, json, flags);
            _waitCallback.onCompleted();
        }
    }

    public interface WaitTimeout{
        void onNetError();

        void onTimeout();

        void onCompleted();
    }

    public interface WaitJsonTimeout extends WaitTimeout, Network.OnJsonResult{

    }

    /**
     * No-op callback for callers that need a WaitJsonTimeout but ignore every outcome.
     */
    public static class WaitEmptyJsonCallback implements WaitJsonTimeout{

        @Override
        public void onNetError() {

        }

        @Override
        public void onTimeout() {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onJsonResult(long requestId, String json, int result) {

        }
    }
}
