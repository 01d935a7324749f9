package io.github.lanberen.mhs2port;

import android.content.Context;
import android.view.View;

import java.io.File;

// PLACEHOLDER: replaced by the real class (issue 5).
final class CaptureButton extends View {
    interface Host { File folder(); void moved(int x, int y); void tick(); }
    int x, y;
    CaptureButton(Context context, Host host) { super(context); }
    int size() { return 48; }
}
