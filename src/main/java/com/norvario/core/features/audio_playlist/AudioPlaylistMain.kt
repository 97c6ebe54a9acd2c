/*
 * Hosts a Compose UI for an audio playlist inside a fragment. It switches between a searchable
 * playlist screen and a single-song screen based on the shared `nav` state, and shows a bottom
 * play bar while audio is loaded and the keyboard is closed. The view model is created in
 * `onCreateView`, keyed by the "url" argument, and kept in `vm` so the back, pause and menu
 * handlers can reach it. Those handlers depend on composition having run first. The song screen
 * feeds the URL and title used by the toolbar's download item. Back presses step from the song
 * screen to the playlist, then release playback and leave.
 */
package com.norvario.core.features.audio_playlist

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.MarqueeText
import com.norvario.core.utility.OCVArgs
import net.steamcrafted.materialiconlib.MaterialMenuInflater

/**
 * Fragment whose whole view is a ComposeView; playback state lives in AudioPlaylistViewModel,
 * while navigation and toolbar state are Compose states held on the fragment.
 */
class AudioPlaylistMain: OCVFragment() {
    companion object{
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment{
            // The activity is set directly on the instance, while the OCVArgs go into the
            // arguments bundle under "args".
            val f: BaseFragment = AudioPlaylistMain()
            f.coordinatorAct = activity
            val bundle = Bundle()
            bundle.putSerializable("args",args)
            f.arguments = bundle
            return f
        }
    }

    /**
     * Assigned on every composition of the content in onCreateView; stays null until then, so
     * callers outside composition use ?. or !!.
     */
    private var vm: AudioPlaylistViewModel?= null
    /**
     * Left empty because onCreateView builds a ComposeView instead of inflating a layout ID.
     */
    override fun setLayoutID() {}
    override fun onViewInflated() {}
    override fun onClick(view: View) {}


    /* ---------------------------------------------------- */
    /* --------------   on Create View     ---------------- */
    /* ---------------------------------------------------- */
    var nav = mutableStateOf(AudioPlayerNavigation.playlistScreen)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        val view = ComposeView(requireContext())
        mAct.startLoading()
        // Ties disposal of the composition to the view tree's lifecycle, so the UI is torn down
        // with the fragment's view rather than when the view is detached.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        //Setting up the UI
        view.setContent {
            // A missing "subtypes" argument gives null, which every check below treats as having
            // no subtypes.
            val subtypes = arguments["subtypes"] as ArrayList<String>?
            // The "noDownload" subtype keeps the menu hidden on every screen.
            val showDownloadMenu = downloadButtonVisible.value && subtypes?.contains("noDownload") != true
            // Runs on every recomposition that reads downloadButtonVisible, so the menu flag
            // follows both the state and the "noDownload" subtype.
            setHasOptionsMenu(showDownloadMenu)
            // Re-runs whenever downloadButtonVisible flips; invalidateOptionsMenu makes
            // onCreateOptionsMenu run again with the new setting.
            LaunchedEffect(downloadButtonVisible.value){
                setHasOptionsMenu(showDownloadMenu)
                ActivityCompat.invalidateOptionsMenu(mAct)
            }

            // The URL is required and also serves as the view model key, so each URL gets its own
            // AudioPlaylistViewModel in this owner.
            val url = arguments["url"] as String
            // The factory runs only when no view model is stored under this key; it is handed
            // `nav` so the view model can change screens itself.
            val viewModel: AudioPlaylistViewModel = viewModel(
                key = url,
                factory = viewModelProviderFactoryOf{
                    AudioPlaylistViewModel(
                        mAct as ManifestActivity,
                        nav,
                        url,
                        subtypes
                    )
                }
            )
            // Stored on the fragment so onBackPressed, onPause, the menu listener and
            // BottomPlayBar use the same instance.
            vm = viewModel
            // Remembered across recompositions and shared by both screens, so the song chosen on
            // the playlist screen is the one the song screen loads.
            val selectedSong = remember {
                mutableStateOf<AudioVideoFileData?>(
                    null
                )
            }
            val vm = vm ?: return@setContent
            // Held here rather than inside SearchBar, so AudioPlaylistScreen reads the same text
            // the user types.
            val searchText = remember { mutableStateOf("") }

            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Any navigation value other than songScreen shows the playlist view.
                if (nav.value != AudioPlayerNavigation.songScreen) {
                    // Writing this state during composition hides the download menu via the
                    // LaunchedEffect above whenever the playlist is shown.
                    downloadButtonVisible.value = false
                    // The "noSearch" subtype drops the search bar, but the (empty) search text is
                    // still passed on.
                    if(subtypes == null || !subtypes.contains("noSearch")) {SearchBar(searchText)}
                    AudioPlaylistScreen(view.context,mAct as ManifestActivity, selectedSong, vm,nav, searchText)
                }
                else{
                    (mAct as ManifestActivity).silenceBack = true
                    downloadButtonVisible.value = true
                    // Requires a selected song on this screen. The song is initialised only when
                    // none is current or its URL differs, so recomposition does not reload it. For
                    // example, with A current and B selected, B is initialised, and the check
                    // below hides SongScreen until the current URL becomes B.
                    if(vm.currentSong.value == null || vm.currentSong.value?.url != selectedSong.value?.url) vm.initSongScreen(selectedSong.value!!.url)
                    // Copied into fragment fields because the menu click listener reads them
                    // outside composition; an empty URL makes the click do nothing.
                    downloadSongURL.value = selectedSong.value?.url ?: ""
                    downloadSongTitle.value = selectedSong.value?.title ?: ""
                    if(vm.currentSong.value?.url == selectedSong.value?.url) SongScreen(view.context,mAct as ManifestActivity, selectedSong, vm)
                }

                //Controlling keyboard behavior
                WindowCompat.setDecorFitsSystemWindows(mAct.window, false)
                // Reading the IME inset here recomposes this content when the keyboard opens or
                // closes.
                val isKeyboardOpen = keyboardAsState()

                if(nav.value != AudioPlayerNavigation.songScreen){
                    // The play bar appears only on the playlist side, once an audio source exists
                    // and the keyboard is closed.
                    if(vm.currentAudioSource != null && !isKeyboardOpen.value){
                        BottomPlayBar(vm.audioPlaylistCover)
                    }
                }
            }
        }

        //Return composable
        return view
    }

    @Composable
    fun BottomPlayBar(playlistImageURL: String?){
        // Asserts the view model set by onCreateView; this is called only from inside that
        // content.
        val vm = vm!!
        Row(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(Color.White)
                .padding(horizontal = 25.dp, vertical = 0.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {

            //Thumbnail
            Box(Modifier.size(45.dp), contentAlignment = Alignment.TopStart){
                // The thumbnail falls back in order: the song's own image, then the playlist
                // cover, then the app icon drawable.
                val image = vm.currentSong.value?.imageURL
                if(!image.isNullOrEmpty()){
                    AsyncImage(
                        model = image,
                        contentDescription = "Song Image",
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier
                            .width(45.dp)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black)
                        )
                }
                else if(!playlistImageURL.isNullOrEmpty()){
                    AsyncImage(
                        model = playlistImageURL,
                        contentDescription = "Song Image",
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier
                            .width(45.dp)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black)
                    )
                }
                else{
                    Image(
                        painterResource(com.norvario.core.R.drawable.androidappicon),
                        contentDescription = "Song Image",
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier
                            .width(45.dp)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black)
                        )
                }
            }

            BasicSpacer(width = 15)

            //Title
            val title = vm.currentSong.value?.title ?: ""
            // The weight gives the title all leftover row width, keeping the spacers and buttons
            // at their fixed sizes on the right.
            MarqueeText(text = title, fontSize = 12, modifier = Modifier.weight(1f))

            BasicSpacer(width = 15)

            //Play Button
            Image(
                painterResource(if(vm.isPlaying.value) com.norvario.core.R.drawable.pause else com.norvario.core.R.drawable.play),
                contentDescription = "Play Button",
                colorFilter = ColorFilter.tint(Color.Black),
                modifier = Modifier
                    .size(25.dp)
                    .clickable {
                        // One button toggles between pause and resume, with its icon chosen from
                        // the same isPlaying state.
                        if (vm.isPlaying.value) vm.pauseAudio()
                        else vm.resumeAudio()
                    },
            )

            BasicSpacer(width = 15)

            //Fast Forward Button
            Image(
                painterResource(com.norvario.core.R.drawable.fast_forward),
                contentDescription = "Fast Forward",
                colorFilter = ColorFilter.tint(Color.Black),
                modifier = Modifier
                    .size(25.dp)
                    .clickable {
                        // Skips ahead 30 s from the current position. At 60000 ms it seeks to
                        // 90000; at 170000 ms with a duration of 185000, the sum 200000 is past
                        // the end, so it seeks to 185000 instead.
                        val newPosition =
                            vm.getCurrentPosition().plus(30000) //Plus thirty seconds (value is in ms)

                        // Requires the duration to be known, or the assertion throws.
                        if (newPosition >= vm.duration!!)
                            vm.seekTo(vm.duration!!)
                        else {
                            // While playing, playback is paused around the seek and then resumed;
                            // when paused, only the position changes.
                            if (vm.isPlaying.value) {
                                vm.pauseAudio()
                                vm.seekTo(newPosition)
                                vm.resumeAudio()
                            } else {
                                vm.seekTo(newPosition)
                            }
                        }
                    },
            )
        }
    }

    @Composable
    fun SearchBar(searchText: MutableState<String>) {
        // Used by the keyboard's Search action to drop focus, which closes the keyboard; filtering
        // itself follows every keystroke through searchText.
        val focusManager = LocalFocusManager.current

        Column(Modifier.background(Color.LightGray), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {

            // The background takes the activity's navBarColor integer, so the search strip matches
            // the navigation bar colour.
            Row(Modifier.fillMaxWidth().background(Color(mAct.navBarColor)).padding(5.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                //Search Textbox
                TextField(
                    value = searchText.value,
                    onValueChange = {searchText.value = it},
                    Modifier
                        .fillMaxWidth(.95f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(android.graphics.Color.parseColor("#FFFFFF"))),
                    label = { Text(text = "Search", color = Color.Gray) },
                    singleLine = true,
                    maxLines = 1,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        // hide keyboard
                        focusManager.clearFocus()
                    })
                )
            }
        }
    }

    @Composable
    fun keyboardAsState(): State<Boolean> {
        // The IME inset's bottom is in pixels for the current density; any value above 0 is
        // treated as the keyboard being open.
        val ime = WindowInsets.ime
        val density = LocalDensity.current
        // rememberUpdatedState keeps one State object and refreshes its value on each
        // recomposition, so callers see the latest keyboard state.
        return rememberUpdatedState(ime.getBottom(density) > 0)
    }


    override fun onBackPressed(): Boolean {
        // Called first on every back press, whichever branch follows.
        this.vm?.cacheMillis(mAct as ManifestActivity)
        // From any screen other than playlistScreen, back returns to the playlist and reports
        // false. Only a back press on the playlist releases playback, delegates to the activity
        // and reports true.
        if(nav.value != AudioPlayerNavigation.playlistScreen) nav.value = AudioPlayerNavigation.playlistScreen
        else {
            (mAct as ManifestActivity).silenceBack = false
            // Playback is paused before its resources are released, and both happen before the
            // activity handles the back press.
            this.vm?.pauseAudio()
            this.vm?.releaseAll()
            mAct.onBackPressed()
            return true
        }
        return false
    }

    /* ------------------------------------------------ */
    /* ---------------    ToolBar      ---------------- */
    /* ------------------------------------------------ */
    private var downloadSongURL = mutableStateOf("")
    /**
     * Filled from the selected song on the song screen and passed to download with the URL.
     */
    var downloadSongTitle = mutableStateOf("")
    /**
     * Set true only while the song screen shows; changes re-trigger the LaunchedEffect that
     * invalidates the options menu.
     */
    var downloadButtonVisible = mutableStateOf(false)

    /**
     * Runs again after each invalidateOptionsMenu, rebuilding the item with the theme's icon
     * colour.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val typedValue = TypedValue()
        mAct.theme.resolveAttribute(com.norvario.core.R.attr.foregroundColor, typedValue, true)
        // With resolveRefs true, data holds the final colour value of the foregroundColor
        // attribute.
        val iconColor = typedValue.data

        val inflater = MaterialMenuInflater.with(context).setDefaultColor(iconColor)
        inflater.inflate(com.norvario.core.R.menu.menu_audio_playlist_song_screen,menu)

        val downloadItem = menu.findItem(com.norvario.core.R.id.menu_download)
        downloadItem.setOnMenuItemClickListener {
            // The analyticsID argument defaults to an empty string when absent.
            if(downloadSongURL.value.isNotEmpty()) vm!!.download(requireContext(), downloadSongURL.value,downloadSongTitle.value, arguments["analyticsID"] as String? ?: "")
            // Returning true marks the click as handled, whether or not a download started.
            true
        }
    }

    override fun onPause() {
        // Wrapped because the player may already be released; catching any exception still lets
        // super.onPause run.
        try {
            vm?.cacheMillis(mAct as ManifestActivity)
            vm?.pauseAudio()
        } catch (e: Exception) {
            Log.e("Audio Playlist", "Media Player already released")
        }
        super.onPause()
    }
}
