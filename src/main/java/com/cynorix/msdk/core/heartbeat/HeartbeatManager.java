package com.cynorix.msdk.core.heartbeat;

public class HeartbeatManager{
    private HeartbeatLooper mLooper;

    private HeartbeatManager(){
        mLooper = new HeartbeatLooper();
    }

    public static HeartbeatManager getInstance(){
        return HeartbeatSingletonHolder.INSTANCE;
    }

    /**
     * Takes seconds. Calling it again without shutdownHeartbeat leaves the earlier chain running
     * beside the new one, and both use the new interval.
     */
    public void startHeartbeat(int second){
        mLooper.setTimeInterval(second);
        mLooper.startLoop();
    }

    public void shutdownHeartbeat(){
        mLooper.stopLoop();
    }

    // SingletonHolder is loaded on the first execution of getInstance() or the first access to SingletonHolder.INSTANCE, not before.
    private static class HeartbeatSingletonHolder {
        private static HeartbeatManager INSTANCE = new HeartbeatManager();
    }

}
