/*
 * Models a video feed entry with a description and a thumbnail link, and loads lists of them from
 * XML. The loader first builds a Tags set, either from node names fetched for the navigation item
 * or from defaults, and turns it into an XML item handler. It then reads each parsed item's five
 * values back through the same identifiers. createFromXmlHandler reads the _tags field that
 * createXmlItemHandlerInBackground assigns, so it must run after that method on the same loader.
 */
package com.talvetix.datatype;

import android.content.Context;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.util.StringLoader;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A single video feed item
 * 
 */
public class VideoFeedItem extends FeedItem
{
	protected String _description;
	/**
	 * Protected and not final because YouTubeFeedItem replaces a null or empty value after this
	 * constructor runs.
	 */
	protected String _thumbnailLink;

	protected VideoFeedItem(String title, String rawDateString, String description, String thumbnailLink, String link)
	{
		super(title, rawDateString, link);
		_description = description;
		_thumbnailLink = thumbnailLink;
	}

	public String getDescription()
	{
		return _description;
	}

	public String getThumbnailLink()
	{
		return _thumbnailLink;
	}

	/**
	 * Contains the XML tags needed to extract video item data
	 * 
	 */
	public static class Tags extends FeedItem.Tags
	{
		public ValueIdentifier descriptionIdentifier = new ValueIdentifier("description");
		/**
		 * No constructor here assigns this field, so tag sets built from fetched node names still
		 * read thumbnails through this default.
		 */
		public ValueIdentifier thumbnailIdentifier = new ValueIdentifier("media:thumbnail", "height", "90", "url");

		public Tags()
		{
			super();
			// Replaces the link identifier set by the parent constructor, so default tags read the
			// "url" of "media:content".
			linkIdentifier = new ValueIdentifier("media:content", "url");
		}

		public Tags(String itemTag, ValueIdentifier titleIdentifier, ValueIdentifier dateIdentifier, ValueIdentifier descriptionIdentifier,
			ValueIdentifier linkIdentifier)
		{
			super(itemTag, titleIdentifier, dateIdentifier, linkIdentifier);
			// Field initializers have already run here, so this overwrites the default description
			// identifier while thumbnailIdentifier keeps its default.
			this.descriptionIdentifier = descriptionIdentifier;
		}

		@Override
		public XmlItemHandler createXmlItemHandler()
		{
			// All five identifiers are registered so that createFromXmlHandler can ask the handler
			// for each one per item.
			return new GenericXmlItemHandler(itemTag, Arrays.asList(titleIdentifier, dateIdentifier, descriptionIdentifier, thumbnailIdentifier,
				linkIdentifier));
		}
	}

	public static class VideoFeedItemLoader extends CachedXmlLoader<List<VideoFeedItem>>
	{
		// XML node data look-up
		private static final String XML_NODE_LOOKUP_LINK = "https://appdata.example/app/getnodes.php?table=video&nid=";
		private static final int EXPECTED_NUMBER_OF_NODE_NAMES = 7;
		private static final int NODE_NAME_ITEM = 1;
		private static final int NODE_NAME_TITLE = 2;
		private static final int NODE_NAME_DATE = 3;
		/**
		 * The link node name comes before its attribute, as in the YouTube loader on the same
		 * table: the node is 4 and the attribute 6.
		 */
		private static final int ATTRIBUTE_NAME_LINK = 6;
		private static final int NODE_NAME_DESCRIPTION = 5;
		private static final int NODE_NAME_LINK = 4;

		private Tags _tags;
		private final NavigationItem _navigationItem;

		public VideoFeedItemLoader(Context context, NavigationItem navigationItem)
		{
			// The second argument joins "video" with the navigation item's id, so it differs from
			// the YouTube loader's string for the same item.
			super(context, "video" + navigationItem.getId(), 0L, navigationItem.getValue(), new ArrayList<>(0));
			_navigationItem = navigationItem;
		}

		@Override
		protected XmlItemHandler createXmlItemHandlerInBackground()
		{
			// Cleared first so a tag set from an earlier load is not reused; any failed step below
			// falls through to the defaults.
			_tags = null;
			int nid = _navigationItem.getXmlNodeNamesId();
			if (nid != 0)
			{
				final String nodeNamesString = StringLoader.loadString(XML_NODE_LOOKUP_LINK + nid);
				if (null != nodeNamesString)
				{
					final String[] nodeNames = NODE_NAMES_SPLIT_PATTERN.split(nodeNamesString);
					// Only exactly seven entries are used, and entry 0 is not read. A non-empty
					// entry 6 makes the link an attribute identifier, so entries "enclosure" and
					// "url" read that attribute, while "link" and "" read the node itself.
					if (nodeNames.length == EXPECTED_NUMBER_OF_NODE_NAMES)
					{
						_tags = new Tags(nodeNames[NODE_NAME_ITEM], new ValueIdentifier(nodeNames[NODE_NAME_TITLE]), new ValueIdentifier(
							nodeNames[NODE_NAME_DATE]), new ValueIdentifier(nodeNames[NODE_NAME_DESCRIPTION]), (nodeNames[ATTRIBUTE_NAME_LINK]
							.length() > 0) ? new ValueIdentifier(nodeNames[NODE_NAME_LINK], nodeNames[ATTRIBUTE_NAME_LINK]) : new ValueIdentifier(
							nodeNames[NODE_NAME_LINK]));
					}
				}
			}
			if (null == _tags)
			{
				_tags = new Tags();
			}
			return _tags.createXmlItemHandler();
		}

		@Override
		protected List<VideoFeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler)
		{
			// Builds one item per handler entry in index order: 3 entries give a 3-item list, and
			// 0 entries give an empty one.
			List<VideoFeedItem> list = new ArrayList<VideoFeedItem>(xmlItemHandler.size());
			for (int index = 0; index < xmlItemHandler.size(); index++)
			{
				list.add(new VideoFeedItem(xmlItemHandler.getValueForIndex(index, _tags.titleIdentifier), xmlItemHandler.getValueForIndex(index,
					_tags.dateIdentifier), xmlItemHandler.getValueForIndex(index, _tags.descriptionIdentifier), xmlItemHandler.getValueForIndex(index,
					_tags.thumbnailIdentifier), xmlItemHandler.getValueForIndex(index, _tags.linkIdentifier)));
			}
			return list;
		}
	}
}
