/*
 * Robolectric tests of the Compose screens: the all-in-one department picker with push
 * registration, the audio playlist and the video playlist. Each test writes a manifest and feed,
 * starts ManifestActivity and waits for the screen. It then drives the screen through the compose
 * rule and checks the activity's fragment stack, stored data and views.
 */
package com.norvario.core

import android.net.Uri
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.norvario.core.features.all_in_one.AllInOneFragment
import com.norvario.core.features.audio_playlist.AudioCacheData
import com.norvario.core.features.audio_playlist.AudioPlayerNavigation
import com.norvario.core.features.audio_playlist.AudioPlaylistMain
import com.norvario.core.features.audio_playlist.AudioSubtext
import com.norvario.core.features.video_playlist.VideoPlaylistMain
import com.norvario.core.manifest.ManifestActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.nio.file.Files
import java.time.Duration

class ComposeScreensTest : AppTestBase() {
    /**
     * The empty rule launches nothing; it finds the Compose content inside the activity that
     * AppTestBase starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Turns a missing node's AssertionError into false so the check can be polled with await.
     */
    private fun shown(text: String) = try {
        compose.onNodeWithText(text).assertExists()
        true
    } catch (e: AssertionError) {
        false
    }

    private fun openFeature(title: String, type: String, feed: String, subtypes: String = "null"): ManifestActivity {
        write("files/feeds/feed.json", feed)
        // One feature, key f, whose url points at the feed written just above. subtypes goes in as
        // raw JSON, so callers pass an array text or the default null.
        manifest("{'features': {'f': {'title': '$title', 'type': '$type', 'subtypes': $subtypes, 'url': 'https://cdn.appvendor.example/feeds/feed.json'}}}")
        val act = start()
        await { menuShows(act, title) }
        // The tap goes to the menu row's TextView whose text is exactly the title.
        find(act.findViewById(R.id.menu_list), title).performClick()
        return act
    }

    @Test
    fun allInOnePublicPicksADepartmentAndRegistersItsPush() {
        write("manifests/north.json", "{'features': {'north': {'title': 'North News', 'type': 'page'}}}")
        // The department key north matches the manifests/north.json file written above. The app's
        // own manifest has no features, so any menu that appears comes from the department.
        manifest("{'login': {'authType': 'allInOnePublic', 'departments': [{'key': 'north', 'title': 'North Office', 'pushChannel': 'north-news'}]}, 'features': {}}")
        val act = start()
        await { top(act) is AllInOneFragment }
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Turn on notifications").performClick()
        compose.onNodeWithText("Notifications on").assertExists()
        val token = act.preferences.getString("push3_token", "")
        // The app keeps its push token in preferences, and the test waits until a registration
        // named by that token appears under this app's push folder.
        await { Files.exists(data.resolve("push/norvario-demo/registrations/$token")) }

        compose.onNodeWithText("Edit").performClick()
        // Choosing the department loads north.json's menu, and the restart checks that the choice
        // is remembered.
        compose.onNodeWithText("North Office").performClick()
        await { menuShows(act, "North News") }
        val again = restart()
        await { menuShows(again, "North News") }

        goOffline()
        val offline = restart()
        await { menuShows(offline, "North News") }
        // With the server stopped and no network, the remembered department's menu still comes up,
        // along with a dialog saying the content is cached.
        assertEquals("You are viewing cached content. Check your internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun audioPlaylistPlaysATrackToTheEndAndMovesOn() {
        val tracks = (1..2).map { "https://cdn.appvendor.example/media/e$it.mp3" }
        val act = openFeature("Podcast", "audioPlaylist", "[{'title': 'Episode 1', 'url': '${tracks[0]}'}, {'title': 'Episode 2', 'url': '${tracks[1]}'}, {'title': 'Episode 3', 'url': 'https://cdn.appvendor.example/media/missing.mp3'}]", "['noDownload']")
        // Only the first two tracks get media info, each 60000 ms long with no preparation delay;
        // Episode 3 gets none.
        tracks.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(act, Uri.parse(it)), ShadowMediaPlayer.MediaInfo(60000, 0)) }
        await { shown("Episode 2") }
        compose.onNodeWithText("Episode 1").performClick()
        compose.onNodeWithContentDescription("Pause").assertExists()
        // The playlist's cached entries are read back under audioList and the feed url; the first
        // track is marked in progress once it plays.
        val kept = act.transactionCoordinator.load("audioList", "https://cdn.appvendor.example/feeds/feed.json") as List<AudioCacheData>
        assertEquals(AudioSubtext.inProgressSubtext, kept[0].audioStatus)

        // 61 seconds is past the 60000 ms track length, so the shadow player reaches the end of
        // episode 1.
        shadowOf(act.mainLooper).idleFor(Duration.ofSeconds(61))
        compose.waitForIdle()
        compose.onNodeWithText("Episode 2").assertExists()
        assertEquals(false, top(act).hasOptionsMenu())
        // the playlist's bottom bar scrolls its title for ever: frames advance only on request
        compose.mainClock.autoAdvance = false
        // Back leaves the song screen for the list. With autoAdvance off, waitForIdle does not
        // move the clock, so advanceTimeBy lets the list draw.
        act.onBackPressed()
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(1000)
        // The list now shows both status labels, after the first track ended and the player moved
        // on to the second.
        compose.onNodeWithText("COMPLETED").assertExists()
        compose.onNodeWithText("IN PROGRESS").assertExists()

        // a track that cannot be opened still shows its song screen
        compose.onNodeWithText("Episode 3").performClick()
        compose.mainClock.advanceTimeBy(1000)
        assertEquals(AudioPlayerNavigation.songScreen, (top(act) as AudioPlaylistMain).nav.value)
    }

    @Test
    fun videoPlaylistPlaysTheChosenVideoAndOpensItFullScreen() {
        val act = openFeature("Videos", "videoPlaylist", "[{'title': 'Town Hall', 'url': 'https://cdn.appvendor.example/media/townhall.mp4'}]")
        await { shown("Town Hall") }
        // the mini player scrolls its title for ever: frames advance only on request
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Town Hall").performClick()
        compose.mainClock.advanceTimeBy(1000)
        // The player belongs to the fragment's view model, which holds it once a video has been
        // chosen.
        val player = (top(act) as VideoPlaylistMain).vm!!.exoPlayer.value!!
        // The first tap pauses, which shows the chosen video started with playWhenReady true; the
        // second tap resumes it.
        compose.onNodeWithContentDescription("Play Button").performClick()
        assertEquals(false, player.playWhenReady)
        compose.onNodeWithContentDescription("Play Button").performClick()
        assertEquals(true, player.playWhenReady)

        // Of the nodes showing Town Hall, only the one with the Button role is matched, and its
        // click is run as a semantics action rather than a touch.
        compose.onNode(hasText("Town Hall") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performSemanticsAction(SemanticsActions.OnClick)
        compose.mainClock.advanceTimeBy(1000)
        // Full screen hides the toolbar; back brings it and the player controls back.
        assertEquals(View.GONE, act.findViewById<View>(R.id.toolbar_root).visibility)
        act.onBackPressed()
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(1000)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.toolbar_root).visibility)
        compose.onNodeWithContentDescription("Play Button").assertExists()
    }
}
