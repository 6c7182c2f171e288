/*
 * A named, numbered operation run on a stream, given a context and the streams in view.
 */
package com.cydero.remot.wifi.sonos.stream;

import android.content.Context;

import java.util.List;

public interface StreamAction {

    public int getActionId();

    public String getActionName();

    public void run(StreamInfo stream, Context context, List<StreamInfo> inView, boolean filtered);

}
