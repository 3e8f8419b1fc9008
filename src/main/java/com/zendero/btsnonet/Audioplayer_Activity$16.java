/*
 * Receives the outcome of a result load for one audio item. The result itself goes, with the
 * activity and item, to access$3300, while onMessage keeps only messages whose kind is -1 or -3.
 */
package com.zendero.btsnonet;

final class Audioplayer_Activity$16 implements ResultLoader.ResultListener {
    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_Activity$16(final Audioplayer_Activity activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void onResult(final LoadResult result) {
        Audioplayer_Activity.access$3300(this.activity, this.item, result);
    }

    @Override
	public final void onMessage(final String message, int which) {
        // Any other value of which is ignored, so resultMessage keeps its earlier text.
        switch (which) {
            case -1:
            case -3: {
                this.activity.resultMessage = message;
                break;
            }
        }
    }
}
