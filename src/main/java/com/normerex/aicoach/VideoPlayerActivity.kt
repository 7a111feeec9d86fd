/*
 * Plays one video whose URL and title come from the intent extras that MainActivity.playVideo
 * sets. The title sits above the video in a vertical layout, the video fills the rest of the
 * screen, and playback starts in onCreate without waiting for a tap.
 */
package com.normerex.aicoach

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

/** The in-app player: the video's title above a VideoView with its controls. */
class VideoPlayerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = TextView(this).apply {
            text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
            textSize = 18f
            setPadding(24, 24, 24, 24)
        }
        val video = VideoView(this)
        // Anchored to the video so the play and seek controls appear over it.
        video.setMediaController(MediaController(this).also { it.setAnchorView(video) })
        // A missing URL extra becomes an empty string and is parsed as such.
        video.setVideoURI(Uri.parse(intent.getStringExtra(EXTRA_URL).orEmpty()))
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            // A height of 0 with weight 1 gives the video all the height the title leaves.
            addView(video, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        video.start()
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
    }
}
