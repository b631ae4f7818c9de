/*
 * Represents one podcast episode, which adds a description and a media link to the fields of
 * FeedItem. Its loader resolves the XML node names for the feed first. If the navigation item
 * carries a node names id, the names come from a lookup service; otherwise they are the defaults
 * in Tags. The chosen Tags object is kept in a field, and createFromXmlHandler uses it to read
 * each parsed item.
 */
package com.talvetix.datatype;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.util.StringLoader;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PodcastFeedItem extends FeedItem implements Parcelable {

    public final static Parcelable.Creator<PodcastFeedItem> CREATOR = new Parcelable.Creator<PodcastFeedItem>() {
        @Override
        public PodcastFeedItem createFromParcel(Parcel source) {
            return new PodcastFeedItem(source);
        }

        @Override
        public PodcastFeedItem[] newArray(int size) {
            return new PodcastFeedItem[size];
        }
    };

    private final String _description, _mediaLink;

    public PodcastFeedItem(String title, String rawDate, String link, String description, String mediaLink) {
        super(title, rawDate, link);
        _description = description;
        _mediaLink = mediaLink;
    }

    /**
     * Reads after the FeedItem fields, in the order writeToParcel writes them.
     */
    private PodcastFeedItem(Parcel in) {
        super(in);
        _description = in.readString();
        _mediaLink = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(_description);
        out.writeString(_mediaLink);
    }

    public String getDescription() {
        return _description;
    }

    /**
     * Falls back to the media link when the feed gives no page link, so an episode with only an
     * enclosure still has something to open.
     */
    @Override
    public String getLink() {
        return (_link == null || _link.length() == 0) ? _mediaLink : _link;
    }

    public String getMediaLink() {
        return _mediaLink;
    }

    public static class PodcastFeedItemLoader extends CachedXmlLoader<List<PodcastFeedItem>> {
        /**
         * The lookup reply must split into exactly this many parts; indexes 0 and 6 are not read.
         */
        private static final int EXPECTED_NUMBER_OF_NODE_NAMES = 8;
        private static final int NODE_NAME_ITEM = 1;
        private static final int NODE_NAME_TITLE = 2;
        private static final int NODE_NAME_DATE = 3;
        private static final int NODE_NAME_DESCRIPTION = 4;
        private static final int ATTRIBUTE_NAME_LINK = 5;
        private static final int NODE_NAME_LINK = 7;

        private static final String XML_NODE_LOOKUP_LINK = "https://feeds.example/app/getnodes.php?table=podcast&nid=";

        private final NavigationItem _navigationItem;
        /**
         * Set in createXmlItemHandlerInBackground and read by createFromXmlHandler, so the handler
         * must be created before the results are built.
         */
        private Tags _tags;

        public PodcastFeedItemLoader(Context context, NavigationItem navigationItem) {
            // The feed URL is the navigation item's value, and the cache key includes its id, for
            // example "podcast42".
            super(context, "podcast" + navigationItem.getId(), 0, navigationItem.getValue(), new ArrayList<>(0));
            _navigationItem = navigationItem;
        }

        @Override
        protected XmlItemHandler createXmlItemHandlerInBackground() {

            // Cleared first so names from an earlier load are never reused when the lookup fails.
            _tags = null;

            final int nodeNamesId = _navigationItem.getXmlNodeNamesId();

            // A node names id of 0 means no custom names, and the default tags are used.
            if(nodeNamesId != 0) {

                String nodesString = StringLoader.loadString(XML_NODE_LOOKUP_LINK + nodeNamesId);
                String[] stringNodes = NODE_NAMES_SPLIT_PATTERN.split(nodesString);
                // A reply with any other part count is ignored, and the defaults below take over.
                if(stringNodes.length == EXPECTED_NUMBER_OF_NODE_NAMES) {

                    PodcastFeedItem.Tags defaultTags = new Tags();

                    ValueIdentifier linkIdentifier;
                    // An empty attribute part means the media link is the text of the link node;
                    // otherwise it is that attribute of the node.
                    if (stringNodes[ATTRIBUTE_NAME_LINK].length() > 0) {
                        linkIdentifier = new ValueIdentifier(stringNodes[NODE_NAME_LINK], stringNodes[ATTRIBUTE_NAME_LINK]);
                    } else {
                        linkIdentifier = new ValueIdentifier(stringNodes[NODE_NAME_LINK]);
                    }

                    // The page link keeps its default identifier, while the looked-up link node
                    // becomes the media link.
                    _tags = new Tags(stringNodes[NODE_NAME_ITEM],
                            new ValueIdentifier(stringNodes[NODE_NAME_TITLE]),
                            new ValueIdentifier(stringNodes[NODE_NAME_DATE]),
                            defaultTags.linkIdentifier,
                            new ValueIdentifier(stringNodes[NODE_NAME_DESCRIPTION]),
                            linkIdentifier);

                }
            }

            if(_tags == null) {
                _tags = new Tags();
            }

            // Every identifier the results read is registered with the handler here.
            return _tags.createXmlItemHandler();
        }

        @Override
        protected List<PodcastFeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {

            ArrayList<PodcastFeedItem> results = new ArrayList<PodcastFeedItem>(xmlItemHandler.size());

            // Each parsed item becomes one episode; no row is filtered out.
            for(int i = 0; i < xmlItemHandler.size(); ++i) {

                results.add(new PodcastFeedItem(
                        xmlItemHandler.getValueForIndex(i, _tags.titleIdentifier),
                        xmlItemHandler.getValueForIndex(i, _tags.dateIdentifier),
                        xmlItemHandler.getValueForIndex(i, _tags.linkIdentifier),
                        xmlItemHandler.getValueForIndex(i, _tags.descriptionIdentifier),
                        xmlItemHandler.getValueForIndex(i, _tags.mediaLinkIdentifier)));
            }

            return results;
        }
    }

    /**
     * Adds description and media link identifiers to the base tags; the media link by default is
     * the url attribute of the enclosure node.
     */
    public static class Tags extends FeedItem.Tags {

        public ValueIdentifier descriptionIdentifier = new ValueIdentifier("description");
        public ValueIdentifier mediaLinkIdentifier = new ValueIdentifier("enclosure", "url");

        public Tags() {
            super();
        }

        public Tags(String itemTag, ValueIdentifier titleIdentifier, ValueIdentifier dateIdentifier, ValueIdentifier linkIdentifier,
                    ValueIdentifier descriptionIdentifier, ValueIdentifier mediaLinkIdentifier) {
            super(itemTag, titleIdentifier, dateIdentifier, linkIdentifier);
            this.descriptionIdentifier = descriptionIdentifier;
            this.mediaLinkIdentifier = mediaLinkIdentifier;
        }

        @Override
        public XmlItemHandler createXmlItemHandler() {
            return new GenericXmlItemHandler(itemTag, Arrays.asList(titleIdentifier, dateIdentifier, linkIdentifier,
                    descriptionIdentifier, mediaLinkIdentifier));
        }
    }

}
