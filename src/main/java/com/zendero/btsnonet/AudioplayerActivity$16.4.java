/*
 * Bound to one activity and audio item, it stores selected loader messages in the activity's
 * errorMessage and passes the final result, with the item, to access$3300.
 */
package com.zendero.btsnonet;

final class AudioplayerActivity$16 implements ResultLoader.Listener {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$16(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer;
        val$item = paramAudioItem;
    }
    
    @Override
    public final void onMessage(String paramString, int paramInt) {
    	// only the messages of these two codes are kept
    	if ((paramInt == -3) || (paramInt == -1)) {
    		// A later message with either code overwrites an earlier one, so only the last
    		// survives.
    		this$0.errorMessage = paramString;
    	}
    }
    
    @Override
    public final void onResult(LoadResult paramLoadResult) {
    	AudioplayerActivity.access$3300(this$0, val$item, paramLoadResult);
    }
}
