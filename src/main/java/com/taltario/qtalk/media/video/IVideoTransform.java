/*
 * Combines the video source and sink roles, taking frames in and passing transformed frames on.
 */
package com.taltario.qtalk.media.video;

public interface IVideoTransform extends IVideoSource,IVideoSink{

}
