package com.talvetix.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetix.cache.ImageCacheManager;
import com.talvetix.corelibrary.R;
import com.talvetix.loader.CompleteAsyncTaskLoader;
import com.talvetix.util.StringLoader;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NowPlayingFragment extends Fragment implements LoaderManager.LoaderCallbacks<String>, ImageCacheManager.ImageCacheLoadListener
{
    private static final String ARG_BACKGROUND = "background";

    private boolean _show = false;
    private int _lastStreamIndex = 0;
    private String _lastMetaData;
    private String _artist;
    private String _song;

    private TextView _songNameLabel;
    private TextView _artistNameLabel;
    private ImageView _albumImage;
    private View _view;
    private ImageCacheManager _imageCacheManager;

    /**
     Factory method to create a new NowPlayingFragment for showing meta-data info.
     @param metaData The meta data information to display, formatted as "&lt;artist name&gt; - &lt;song title&gt;"
     @param streamIndex The index of the stream that generated the meta-data.
     */
    public static NowPlayingFragment newInstance(final String metaData, final int streamIndex)
    {
        final NowPlayingFragment retval = new NowPlayingFragment();

        final Bundle args = new Bundle(2);
        args.putString("metadata", metaData);
        args.putInt("streamIndex", streamIndex);
        retval.setArguments(args);

        return retval;
    }

    /**
     Factory method to create a NowPlayingFragment with a background image.
     @param background The resourceId of a drawable that will be used as the background for the Fragment's
     View.
     */
    public static NowPlayingFragment newInstance(final int background)
    {
        final NowPlayingFragment retval = new NowPlayingFragment();

        final Bundle args = new Bundle(1);
        args.putInt(ARG_BACKGROUND, background);
        retval.setArguments(args);

        return retval;
    }

    /**
     * Finds an album art link from the search service for the current artist and song; it yields
     * null when nothing matches or the request fails.
     */
    private static class AlbumArtLinkLoader extends CompleteAsyncTaskLoader<String>
    {
        private final static String TAG = AlbumArtLinkLoader.class.getSimpleName();
        private final static String ALBUM_ART_SEARCH_PARAM = "term";
        private final static Uri ALBUM_ART_URI = Uri.parse("http://ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/wsSearch?entity=song&limit=5");

        private final String _artist;
        private final String _song;

        public AlbumArtLinkLoader(final Context appContext, final String artist, final String song)
        {
            super(appContext);
            _artist = artist;
            _song = song;
        }

        @Override
        public String loadInBackground()
        {
            // Artist and song are joined with one space into the "term" parameter;
            // appendQueryParameter encodes the spaces and symbols.
            final String dataLink = ALBUM_ART_URI.buildUpon().appendQueryParameter(ALBUM_ART_SEARCH_PARAM, _artist + ' ' + _song).build().toString();
            final String searchResultString = StringLoader.loadString(dataLink);

            String retval = null;

            if(searchResultString != null)
            {
                try
                {
                    final JSONArray searchResults = new JSONObject(searchResultString).getJSONArray("results");
                    // Six passes from strictest to loosest: exact title, then title substring,
                    // then artist only, each tried first with the artist as given and then with
                    // "The " prefixed. The first hit wins, so result order decides among equal
                    // matches.
                    retval = tryExactMatch(searchResults, false);
                    if(retval == null) retval = tryExactMatch(searchResults, true);
                    if(retval == null) retval = trySubstringMatch(searchResults, false);
                    if(retval == null) retval = trySubstringMatch(searchResults, true);
                    if(retval == null) retval = tryArtistMatch(searchResults, false);
                    if(retval == null) retval = tryArtistMatch(searchResults, true);
                }
                catch(final JSONException exception)
                {
                    Log.e(TAG, "JSONException parsing search results: " + exception.getMessage(), exception);
                }
            }

            return retval;
        }

        private String tryExactMatch(final JSONArray searchResults, final boolean addThe) throws JSONException
        {
            final String artist = addThe ? "The " + _artist : _artist;

            for(int index = 0; index < searchResults.length(); ++index)
            {
                final JSONObject result = searchResults.getJSONObject(index);

                if(artist.equalsIgnoreCase(result.optString("artistName")))
                {
                    if(_song.equalsIgnoreCase(result.optString("trackName")) || _song.equalsIgnoreCase(result.optString("trackCensoredName")))
                    {
                        // getString throws JSONException if a matching result lacks artworkUrl100;
                        // loadInBackground catches it and returns null, ending the later passes
                        // too.
                        return result.getString("artworkUrl100");
                    }
                }
            }

            return null;
        }

        private String trySubstringMatch(final JSONArray searchResults, final boolean addThe) throws JSONException
        {
            final String artist = addThe ? "The " + _artist : _artist;
            // Only the song is lowercased here; the artist still needs an exact case-insensitive
            // match.
            final String song = _song.toLowerCase(Locale.US);

            for(int index = 0; index < searchResults.length(); ++index)
            {
                final JSONObject result = searchResults.getJSONObject(index);

                if(artist.equalsIgnoreCase(result.optString("artistName")))
                {
                    if(result.optString("trackName").toLowerCase(Locale.US).contains(song) || result.optString("trackCensoredName").toLowerCase(Locale.US).contains(song))
                    {
                        return result.getString("artworkUrl100");
                    }
                }
            }

            return null;
        }

        private String tryArtistMatch(final JSONArray searchResults, final boolean addThe) throws JSONException
        {
            final String artist = addThe ? "The " + _artist : _artist;

            for(int index = 0; index < searchResults.length(); ++index)
            {
                final JSONObject result = searchResults.getJSONObject(index);

                if(artist.equalsIgnoreCase(result.optString("artistName")))
                {
                    return result.getString("artworkUrl100");
                }
            }

            return null;
        }

        @Override
        protected void onStartLoading()
        {
            // Loads only when there is no cached result and an artist was set; otherwise it
            // re-delivers the cached value, which may be null, so onLoadFinished still runs and
            // shows the default art.
            if(_data == null && _artist != null)
            {
                forceLoad();
            }
            else
            {
                deliverResult(_data);
            }
        }
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // The host activity must supply the image cache; any other host fails at attach time
            // with a clearer message.
            _imageCacheManager = ((IAppFeatureProvider) activity).getImageCacheManager();
        }
        catch(final ClassCastException exception)
        {
            throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        _view = inflater.inflate(R.layout.fragment_now_playing, container, false);

        // Prevent view from passing on touch events
        _view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                // Consuming every touch stops taps from reaching views underneath this overlay.
                return true;
            }
        });

        _albumImage = (ImageView) _view.findViewById(R.id.nowPlayingAlbumImage);
        _songNameLabel = (TextView) _view.findViewById(R.id.nowPlayingSongNameLabel);
        _artistNameLabel = (TextView) _view.findViewById(R.id.nowPlayingArtistNameLabel);

        final Bundle args = getArguments();
        if(args != null && args.containsKey(ARG_BACKGROUND))
        {
            _view.setBackgroundResource(args.getInt(ARG_BACKGROUND));
        }

        return _view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Uses loader id 0, the same id restartLoader uses in setMetaData, so a new search
        // replaces the one in flight.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Restores visibility from the last setMetaData or hide call, since those may have run
        // while the view was not on screen.
        _view.setVisibility(_show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public Loader<String> onCreateLoader(final int id, final Bundle args)
    {
        return new AlbumArtLinkLoader(getActivity(), _artist, _song);
    }

    @Override
    public void onLoadFinished(final Loader<String> loader, final String data)
    {
        if(data == null)
        {
            onImageLoaded(null);
        }
        else
        {
            // Load the 225x225 version of the image
            _imageCacheManager.loadImage(data.replace("100x100", "225x225"), _albumImage, new ImageCacheManager.ImageCacheLoadListener()
            {
                @Override
                public void onImageLoaded(final BitmapDrawable drawable)
                {
                    // If the 225x225 version doesn't exist, fall back to the 100x100 version
                    if(drawable == null)
                    {
                        // The fallback reports to the fragment, so a second null shows the default
                        // art instead of retrying.
                        _imageCacheManager.loadImage(data, _albumImage, NowPlayingFragment.this);
                    }
                    else
                    {
                        NowPlayingFragment.this.onImageLoaded(drawable);
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(final Loader<String> loader)
    {
        // Clearing these means a loader created after a reset has no artist and does not start a
        // search.
        _artist = null;
        _song = null;
    }

    @Override
    public void onImageLoaded(final BitmapDrawable drawable)
    {
        // hide() only clears _show and hides the view; the labels are still filled in, and the
        // view stays hidden.
        if(!_show || _artist == null)
        {
            hide();
        }
        _songNameLabel.setText(_song);
        _artistNameLabel.setText(_artist);

        if(drawable == null)
        {
            showDefaultAlbumImage();
        }
        // A result that arrives after hide(), or for no metadata, leaves the view hidden.
        if(_show)
        {
            _view.setVisibility(View.VISIBLE);
        }
    }

    /**
     Shows the "Now Playing" information, based on the provided meta-data string.
     @param metaData The meta-data to display, formatted as "&lt;artist name&gt; - &lt;song title&gt;"
     @param streamIndex The index of the stream that generated the meta-data.
     */
    public void setMetaData(final String metaData, final int streamIndex)
    {
        if(metaData == null || metaData.length() == 0)
        {
            hide();
        }
        else
        {
            _show = true;

            // Same text as last time: no new search, just show the view again, since a prior
            // hide() may have hidden it.
            if(metaData.equals(_lastMetaData))
            {
                _view.setVisibility(View.VISIBLE);
            }
            else
            {
                _lastMetaData = metaData;
                _lastStreamIndex = streamIndex;

                // The limit of 2 splits only at the first " - ", so "A - B - C" gives artist "A"
                // and song "B - C"; any later dashes stay in the song title.
                String[] nowPlaying = metaData.split(" - ", 2);

                if(nowPlaying.length > 1)
                {
                    _song = nowPlaying[1].trim();
                    _artist = nowPlaying[0].trim();

                    // The loader manager can be used only while the fragment is attached; if not,
                    // onActivityCreated's initLoader later builds the loader from the fields set
                    // here.
                    if(isAdded())
                    {
                        getLoaderManager().restartLoader(0, null, this);
                    }
                }
                else if(metaData.toLowerCase(Locale.US).contains(" by "))
                {
                    // The split ignores case like the check, so "Song BY Artist" splits too.
                    nowPlaying = metaData.split("(?i) by ", 2);
                    _song = nowPlaying[0].trim();
                    _artist = nowPlaying[1].trim();

                    if(isAdded())
                    {
                        getLoaderManager().restartLoader(0, null, this);
                    }
                }
                else
                {
                    _songNameLabel.setText(metaData);
                    _artistNameLabel.setText("");
                    showDefaultAlbumImage();
                    _view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void setMetaData(final String song, final String artist, final String albumImageLink, final int streamIndex)
    {
        if(song == null || song.length() == 0)
        {
            hide();
        }
        else
        {
            _show = true;

            // This key also includes the artist, so the same song with a new artist starts a new
            // lookup; a null artist counts as empty.
            final String newMetaData = song + " - " + (artist == null ? "" : artist);

            if(newMetaData.equals(_lastMetaData))
            {
                _view.setVisibility(View.VISIBLE);
            }
            else
            {
                _lastMetaData = newMetaData;
                _lastStreamIndex = streamIndex;

                if(albumImageLink != null && albumImageLink.length() > 0)
                {
                    _song = song;
                    _artist = (artist == null ? "" : artist);

                    // Load the album art image directly from the provided link.
                    _imageCacheManager.loadImage(albumImageLink, _albumImage, this);
                }
                else if(artist != null && artist.length() > 0)
                {
                    _song = song;
                    _artist = artist;

                    // If we have artist meta-data but no album art link, look up
                    // the album art through the search loader.
                    getLoaderManager().restartLoader(0, null, this);
                }
                else
                {
                    _songNameLabel.setText(song);
                    _artistNameLabel.setText("");
                    showDefaultAlbumImage();
                    _view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     Hides the NowPlayingFragment's View.
     */
    public void hide()
    {
        _show = false;

        if(_view != null)
        {
            _view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     Sets the image resource for the _albumImage ImageView to the default album art image for the current
     stream index.
     */
    private void showDefaultAlbumImage()
    {
        // Looks up a drawable named from the format string and a 1-based stream number: stream
        // index 0 gives number 1. getIdentifier returns 0 if no such drawable exists.
        int defaultAlbumResource = getResources().getIdentifier(getString(R.string.now_playing_default_album_format, _lastStreamIndex + 1), "drawable", getActivity().getPackageName());

        // If we tried to find an indexed default album art resource and didn't find one, fall back to the default art
        // that stream 1 would use.  Don't do this fallback if we're trying to show stream 1's default album art.
        if(defaultAlbumResource == 0 && _lastStreamIndex > 0)
        {
            defaultAlbumResource = getResources().getIdentifier(getString(R.string.now_playing_default_album_format, 1), "drawable", getActivity().getPackageName());
        }

        // If we failed to find the default album art for any stream, use the generic default album art.
        if(defaultAlbumResource == 0)
        {
            defaultAlbumResource = R.drawable.now_playing_default_album_art;
        }

        _albumImage.setImageResource(defaultAlbumResource);
    }
}
