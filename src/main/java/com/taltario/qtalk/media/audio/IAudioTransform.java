/*
 * Both source and sink: takes frames in and feeds them to a sink.
 */
package com.taltario.qtalk.media.audio;

public interface IAudioTransform extends IAudioSource, IAudioSink {
}
