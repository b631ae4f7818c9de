package standin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stand-in for the Android platform's SAX parser factory, not part of the app: Android's parser
 * reports local names, the JVM's default one only does so when namespace aware. Named in the
 * javax.xml.parsers.SAXParserFactory system property of the test and start runs.
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
    private final SAXParserFactory _factory = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSAXParserFactory() {
        _factory.setNamespaceAware(true);
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        _factory.setValidating(isValidating());
        return _factory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        _factory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return _factory.getFeature(name);
    }
}
