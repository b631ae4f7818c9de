package com.quavaren.localytics;

import com.localytics.android.LocalyticsAmpSession;

/**
 * Tunes the Localytics session before it is used. Only static members exist here.
 */
public class CustomConstants {
	//**************************************************************************
    // -- LOGGING
	// -- Shows important messages in LogCat related to Localytics.
	// -- TRUE or FALSE - Should be set to FALSE for production
	public static final boolean IS_LOGGABLE = false;
	
	// -- HTTP / HTTPS
	// -- Determines the network connect type used by Localytics to upload data to the Localytics servers
	// -- TRUE secures the upload connection between the device and Localytics
    public static final boolean USE_HTTPS = true;   
    
    // -- SESSION_EXPIRATION
    // -- Determines the interval when a "session" is Expired and a new session is created.
    // -- Interval is in milliseconds, so 3600000 milliseconds equal 1 hour
    public static final long SESSION_EXPIRATION = 3900000; //3900000 milliseconds is 65 minutes	
    
    /**
     * Private constructor disallows instantiating this class.
     */
    private CustomConstants() 
    {
        // Throws even on reflective construction, not only on normal calls.
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * This is where you can customize your instance of the Localytics Library.
     */
    public static void initialize() 
    {
    	// Call this before the session starts. Set the flags first so that session setup and
    	// uploads use them.
    	LocalyticsAmpSession.setHttpsEnabled(USE_HTTPS);  
        
    	LocalyticsAmpSession.setLoggingEnabled(IS_LOGGABLE);
        
        //SESSION_EXPIRATION
        LocalyticsAmpSession.setSessionExpiration(SESSION_EXPIRATION);        
    }
}
