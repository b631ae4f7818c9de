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
 * A schedule entry stored as a BlogFeedItem. The topic goes into the parent's third constructor
 * slot and is read back through getAuthor.
 */
public class ScheduleFeedItem extends BlogFeedItem {
	
	protected ScheduleFeedItem(final String title, final String date, 
					final String topic, final String link) {
		super(title, date, topic, link);
	}
	
	
	/**
	 * The topic is exposed through the inherited getAuthor, so both always return the same value.
	 */
	public String getTopic() { return getAuthor(); }
	
	
	/**
	 * ScheduleFeedItem.ScheduleAsBlogFeedItemLoader extends CachedXmlLoader and 
	 * is used to pull the schedule XML feed from the server, returning the items
	 * as BlogFeedItems. The node names used to read the feed are described by Tags.
	 */
	public static class ScheduleAsBlogFeedItemLoader extends CachedXmlLoader<List<BlogFeedItem>> {
    private static final String XML_NODE_LOOKUP_LINK = "http://appdata.example/app/getnodes.php?table=schedule&nid=";
    /**
     * The lookup reply must split into exactly this many parts. Positions 1 to 6 name the item,
     * title, date, time, link and topic nodes.
     */
    private static final int EXPECTED_NUMBER_OF_NODE_NAMES = 7;
    private static final int NODE_NAME_ITEM = 1;
    private static final int NODE_NAME_TITLE = 2;
    private static final int NODE_NAME_DATE = 3;
    private static final int NODE_NAME_TIME = 4;
    private static final int NODE_NAME_LINK = 5;
    private static final int NODE_NAME_TOPIC = 6;
		
		private final NavigationItem _navigationItem;
		private Tags _tags;
		
		public ScheduleAsBlogFeedItemLoader(final Context context, 
		    final NavigationItem navigationItem) {
			super(context, "schedule" + navigationItem.getId(), 0L, navigationItem.getValue(), 
			    new ArrayList<>(0));
			_navigationItem = navigationItem;
		}
		
		@Override
		protected XmlItemHandler createXmlItemHandlerInBackground() {
			// Cleared on every run so tags from an earlier load never outlive a failed lookup. The
			// default tags take over then.
			_tags = null;
			
			final int xmlNodeNamesId = _navigationItem.getXmlNodeNamesId();
			// An id of zero means there are no custom node names, so the defaults apply without a
			// server request.
			if (xmlNodeNamesId != 0) {
		    final String nodeNames = StringLoader.loadString(
		        XML_NODE_LOOKUP_LINK + xmlNodeNamesId);
		    if (nodeNames != null) {
			    final String[] splitNames = NODE_NAMES_SPLIT_PATTERN.split(nodeNames);
			    // Any other part count, including one from an empty reply, falls back to the
			    // default tags.
			    if (splitNames.length == EXPECTED_NUMBER_OF_NODE_NAMES) {
		        // Tags takes time before topic and link last, which is not the order of the
		        // positions in the reply.
		        _tags = new Tags(splitNames[NODE_NAME_ITEM], 
		    			new ValueIdentifier(splitNames[NODE_NAME_TITLE]), 
		    			new ValueIdentifier(splitNames[NODE_NAME_DATE]), 
		    			new ValueIdentifier(splitNames[NODE_NAME_TIME]), 
		    			new ValueIdentifier(splitNames[NODE_NAME_TOPIC]), 
		    			new ValueIdentifier(splitNames[NODE_NAME_LINK]));
            }
          }
		    }

	    if (_tags == null) {
	    	_tags = new Tags();
	    }
	    
			// _tags is never null past here. createFromXmlHandler reads it, so this method must
			// have run first.
			return _tags.createXmlItemHandler();
		}
		
		@Override
		protected List<BlogFeedItem> createFromXmlHandler(final XmlItemHandler xmlHandler) {
			final ArrayList<BlogFeedItem> items = new ArrayList<BlogFeedItem>(xmlHandler.size());
			
			for (int i = 0; i < xmlHandler.size(); ++i) {
				String dateString;
				// Time is optional. With a non-empty time the result is date, one space, time, so
				// "Friday" and "8pm" give "Friday 8pm". Otherwise it is the date alone.
				final String time = xmlHandler.getValueForIndex(i, _tags.timeIdentifier);
				if (time != null && time.length() > 0) {
					dateString = xmlHandler.getValueForIndex(i, _tags.dateIdentifier) + " " + time;
				} else {
					dateString = xmlHandler.getValueForIndex(i, _tags.dateIdentifier);
				}
				items.add(new ScheduleFeedItem(xmlHandler.getValueForIndex(i, _tags.titleIdentifier), 
						dateString,
						xmlHandler.getValueForIndex(i, _tags.topicIdentifier), 
						xmlHandler.getValueForIndex(i, _tags.linkIdentifier))
				);
			}
			return items;
		}
	}
	
	
	
  /**
     * ScheduleFeedItemLoader extends CachedXmlLoader and is used to
     * pull the schedule XML feed from the server. The node names used to read
     * the feed are described by Tags; when the navigation item has a node names id,
     * they are downloaded from the server using the link defined in this class,
     * otherwise the default Tags are used.
     **/
	public static class ScheduleFeedItemLoader extends CachedXmlLoader<List<ScheduleFeedItem>> {
    private static final String XML_NODE_LOOKUP_LINK = "https://appdata.example/app/getnodes.php?table=schedule&nid=";
    private static final int EXPECTED_NUMBER_OF_NODE_NAMES = 7;
    private static final int NODE_NAME_ITEM = 1;
    private static final int NODE_NAME_TITLE = 2;
    private static final int NODE_NAME_DATE = 3;
    private static final int NODE_NAME_TIME = 4;
    private static final int NODE_NAME_LINK = 5;
    private static final int NODE_NAME_TOPIC = 6;
		
		private final NavigationItem _navigationItem;
		private Tags _tags;
		
		public ScheduleFeedItemLoader(final Context context, 
		    final NavigationItem navigationItem) {
			super(context, "schedule" + navigationItem.getId(), 0L, navigationItem.getValue(), 
			    new ArrayList<>(0));
			_navigationItem = navigationItem;
		}
		
		@Override
		protected XmlItemHandler createXmlItemHandlerInBackground() {
			// Reset each run so a failed lookup never reuses tags from an earlier load.
			_tags = null;
			
			/*
			 *  THIS IS THE PART WHERE THE NODE INFORMATION IS GRABBED
			 *  FROM SERVER FOR SCHEDULE DATATYPE!!
			 */
			final int xmlNodeNamesId = _navigationItem.getXmlNodeNamesId();
			if (xmlNodeNamesId != 0) {  // only look up node names if the item has an id for them
		    	final String nodeNames = StringLoader.loadString(
		    			XML_NODE_LOOKUP_LINK + xmlNodeNamesId);
		    	if (nodeNames != null) {
			    	final String[] splitNames = NODE_NAMES_SPLIT_PATTERN.split(nodeNames);
			    	// A reply with any other number of parts, an empty one included, leaves _tags
			    	// null and the defaults are used.
			    	if (splitNames.length == EXPECTED_NUMBER_OF_NODE_NAMES) {
		    			// Constructor order is title, date, time, topic, link, unlike the reply
		    			// positions where link comes before topic.
		    			_tags = new Tags(splitNames[NODE_NAME_ITEM], 
		    			    new ValueIdentifier(splitNames[NODE_NAME_TITLE]), 
		    			    new ValueIdentifier(splitNames[NODE_NAME_DATE]), 
		    			    new ValueIdentifier(splitNames[NODE_NAME_TIME]), 
		    			    new ValueIdentifier(splitNames[NODE_NAME_TOPIC]), 
		    			    new ValueIdentifier(splitNames[NODE_NAME_LINK]));
		    		}
				}
			}
	    	if (_tags == null) {
	    		_tags = new Tags();
	    	}
	    
			// createFromXmlHandler relies on _tags set here, so it only works after this method
			// has run.
			return _tags.createXmlItemHandler();
		}
		
		// it returns list of ScheduleFeedItem type (local)
		@Override
		protected List<ScheduleFeedItem> createFromXmlHandler(final XmlItemHandler xmlHandler) {
			final ArrayList<ScheduleFeedItem> items = new ArrayList<ScheduleFeedItem>(xmlHandler.size());
			for (int i = 0; i < xmlHandler.size(); ++i) {
				String dateString;
				final String time = xmlHandler.getValueForIndex(i, _tags.timeIdentifier);  // may not have a "time" value field
				if (time != null && time.length() > 0) {  // append the time to the date
					dateString = xmlHandler.getValueForIndex(i, _tags.dateIdentifier) + " " + time;
				} else {  // no time, use the date alone
					dateString = xmlHandler.getValueForIndex(i, _tags.dateIdentifier);
				}
				items.add(new ScheduleFeedItem(xmlHandler.getValueForIndex(i, _tags.titleIdentifier), 
						dateString,
						xmlHandler.getValueForIndex(i, _tags.topicIdentifier), 
						xmlHandler.getValueForIndex(i, _tags.linkIdentifier))
				);
			}
			return items;
		}
 	}
	
	
	
    /**
     * Node names used to read schedule items from the xml.
     */
	public static class Tags extends FeedItem.Tags {
		
		public ValueIdentifier timeIdentifier = new ValueIdentifier("time");
		public ValueIdentifier topicIdentifier = new ValueIdentifier("topic");
		
		public Tags() {
			itemTag = "show";
			dateIdentifier = new ValueIdentifier("date");
		}
		
		/**
		 * Field initializers run before this body, so the given time and topic replace the
		 * defaults.
		 */
		public Tags(final String itemTag, final ValueIdentifier titleId, 
				final ValueIdentifier dateId, final ValueIdentifier timeId, 
				final ValueIdentifier topicId, final ValueIdentifier linkId) {
			super(itemTag, titleId, dateId, linkId);
			this.timeIdentifier = timeId;
			this.topicIdentifier = topicId;
		}
		
		// this is the xml item handler being defined. it is made
		// with item tag.
		@Override
		public XmlItemHandler createXmlItemHandler(){
			// Every identifier read in createFromXmlHandler appears in this list.
			return new GenericXmlItemHandler(itemTag,
					Arrays.asList(
					        titleIdentifier, dateIdentifier, timeIdentifier, topicIdentifier, linkIdentifier));
		}
	}
}
