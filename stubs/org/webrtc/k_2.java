// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
// The video renderer view; it keeps the stacking it is given.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class k_2 extends SurfaceView {
    public boolean onTop;
    public boolean mediaOverlay;
    public boolean released;

    public k_2(Context context) {
        super(context);
    }

    @Override
    public void setZOrderOnTop(boolean onTop) {
        this.onTop = onTop;
        super.setZOrderOnTop(onTop);
    }

    @Override
    public void setZOrderMediaOverlay(boolean mediaOverlay) {
        this.mediaOverlay = mediaOverlay;
        super.setZOrderMediaOverlay(mediaOverlay);
    }

    public void a() {
        released = true;
    }
}
