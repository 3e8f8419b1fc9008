/*
 * Callback for one TrackLoader request tied to the AudioItem in val$item; results are forwarded
 * with that item to the object in this$0, and some errors store their message there.
 */
package com.zendero.btsnonet;

final class Audioplayer_1598101203_928c88d84f$16 implements TrackLoader.ResultListener {
    final Audioplayer_1598101203_928c88d84f this$0;
    final AudioItem val$item;


    Audioplayer_1598101203_928c88d84f$16(Audioplayer_1598101203_928c88d84f paramAudioplayer_1598101203_928c88d84f, AudioItem paramAudioItem) {
        this.this$0 = paramAudioplayer_1598101203_928c88d84f;
        this.val$item = paramAudioItem;
    }


    @Override
    public final void onResult(LoadResult paramLoadResult) {
        Audioplayer_1598101203_928c88d84f.access$3300(this.this$0, this.val$item, paramLoadResult);
    }


    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 store the message in errorDetail; any other error code is ignored.
        if (paramInt == -3 || paramInt == -1)
            this.this$0.errorDetail = paramString;
    }
}
