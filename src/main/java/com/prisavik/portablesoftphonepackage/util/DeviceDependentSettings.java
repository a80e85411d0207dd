package com.prisavik.portablesoftphonepackage.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.prisavik.portablesoftphonepackage.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Singleton class which parses an xml file (/res/raw/default_device_dependent_settings.xml) and
 * provides the found configurations to the application. The xml file provides settings for
 * application product names, manufactures and model names. More information can be found inside
 * the xml file itself.
 *
 */
public class DeviceDependentSettings {

    /**
     * Simple logging tag
     */
    private static final String LOG_TAG = "DeviceDependentSettings";

    /**
     * Only a product element whose name attribute equals this string exactly, with case, is
     * applied. All other product elements are ignored.
     */
    private static final String CLIENT_PRODUCT = "MiCollab Android";

    /**
     * The singleton
     */
    private static DeviceDependentSettings sInstance;

    /**
     * The context
     */
    private static Context sCtx;

    /**
     * Main tag containing all other tags
     */
    private static final String TAG_MAIN = "devicedb";

    /**
     * Product tag
     */
    private static final String TAG_PRODUCT = "product";

    /**
     * Manufacturer tag
     */
    private static final String TAG_MANUFACTURER = "manufacturer";

    /**
     * Model tag
     */
    private static final String TAG_MODEL = "model";

    /**
     * Firmware tag
     */
    private static final String TAG_FIRMWARE = "firmware";

    /**
     * Microphone settings tag
     */
    private static final String TAG_MIC = "mic";

    /**
     * Speaker settings tag
     */
    private static final String TAG_SPEAKER = "speaker";

    /**
     * Network settings tag
     */
    private static final String TAG_NETWORK_TYPE = "network";

    /**
     * Alias tag
     */
    private static final String TAG_ALIAS = "alias";

    /**
     * Video tag
     */
    private static final String TAG_VIDEO = "video";

    /**
     * Name attribute - used for product and alias nodes
     */
    private static final String ATTR_NAME = "name";

    /**
     * Id attribute - used for alias, manufacturer and model nodes
     */
    private static final String ATTR_ID = "id";

    /**
     * Alias attribute - used for alias, manufacturer and model nodes to reference a name attribute
     */
    private static final String ATTR_ALIAS = "alias";

    /**
     * OS version attribute - used for firmware nodes
     */
    private static final String ATTR_OS_VERSION = "osversion";

    /**
     * Build version attribute - used for firmware nodes below model nodes
     */
    private static final String ATTR_BUILD_VERSION = "buildversion";

    /**
     * Version attribute
     */
    private static final String ATTR_VERSION = "version";

    /**
     * Gained in decibel attribute for the earpiece device - used for mic and speaker nodes
     */
    private static final String ATTR_GAIN_EARPIECE = "gain_earpiece";

    /**
     * Gained in decibel attribute for the speakerphone device - used for mic and speaker nodes
     */
    private static final String ATTR_GAIN_SPEAKERPHONE = "gain_speakerphone";

    /**
     * Enabled attribute
     */
    private static final String ATTR_ENABLED = "enabled";

    /**
     * Mode attribute - used for network nodes
     */
    private static final String ATTR_MODE = "mode";

    /**
     * Min-width attribute - used for video nodes
     */
    private static final String ATTR_MIN_WIDTH = "min_width";

    /**
     * Min-height attribute - used for video nodes
     */
    private static final String ATTR_MIN_HEIGHT = "min_height";

    /**
     * Min-bitrate attribute - used for video nodes
     */
    private static final String ATTR_MIN_BITRATE = "min_bitrate";

    /**
     * Gain earpiece value of the microphone device in decibel. Range: -9 to 12 dB.
     * Default value = 0
     */
    private byte mMicGainEarpiece = 0;

    /**
     * Gain speakerphone value of the microphone device in decibel. Range: -9 to 12 dB.
     * Default value = 0
     */
    private byte mMicGainSpeakerphone = 0;

    /**
     * Gain earpiece value of the speaker device in decibel. Range: -9 to 12 dB.
     * Default value = 0
     */
    private byte mSpeakerGainEarpiece = 0;

    /**
     * Gain speakerphone value of the speaker device in decibel. Range: -9 to 12 dB.
     * Default value = 0
     */
    private byte mSpeakerGainSpeakerphone = 0;

    /**
     * If true: There is network connection setting found for the device
     */
    private boolean mNetworkModeSpecified = false;

    /**
     * The network mode setting.
     * Default value = -1
     */
    private int mNetworkMode = -1;

    /**
     * The local video minimum width.
     * Default value = 0
     */
    private int mVideoMinWidth = 0;

    /**
     * The local video minimum height.
     * Default value = 0
     */
    private int mVideoMinHeight = 0;

    /**
     * The local video minimum bitrate in bps.
     * Default value = 0
     */
    private int mVideoMinBitrate = 0;

    /**
     * Map of aliases with name (unique) and id (not unique!) attribute
     */
    private HashMap<String, List<String>> mAliases;

    /**
     * Constructor
     */
    private DeviceDependentSettings() {
        // parse the resources on a separate thread
        refreshDeviceDependentSettings();
    }

    /**
     * Moves the initialization of the instance on a separate thread.
     * The resource of the xml file is accessed which takes some time.
     */
    private void refreshDeviceDependentSettings(){
        // The caller waits for the parse, so the getters report the parsed settings from the
        // first getInstance() on (the field defaults only where the file sets nothing).
        Thread initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Document doc = null;
                // sCtx is read when the thread runs, not when it was started. If release() clears
                // it first, nothing is parsed and every setting keeps its default.
                if (sCtx != null) {
                    try {
                        // Load the settings xml file
                        InputStream rawData = sCtx.getResources().
                                openRawResource(R.raw.default_device_dependent_settings);
                        if (rawData == null) {
                            LogHandler.w(LOG_TAG,
                                    "default_device_dependent_settings.xml not found");
                        }
                        else {
                            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                            doc = docBuilder.parse(rawData);
                            doc.getDocumentElement().normalize();
                            rawData.close();
                            LogHandler.d(LOG_TAG, "Successfully loaded device dependent settings.");
                        }
                    } catch (Resources.NotFoundException e) {
                        LogHandler.e(LOG_TAG, "Could not find file", e);
                    } catch (SAXException e) {
                        LogHandler.e(LOG_TAG, "SAX Parser Exception", e);
                    } catch (IOException e) {
                        LogHandler.e(LOG_TAG, "IO Exception", e);
                    } catch (ParserConfigurationException e) {
                        LogHandler.e(LOG_TAG, "Parser configuration failed", e);
                    }
                    // This also runs after a load failure. parseSettings ignores a null document,
                    // so every setting stays at its default.
                    parseSettings(doc);
                }
            }
        }, "DeviceDependentSettingsParser");
        initThread.start();
        try {
            initThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Function is synchronized to allow multiple different threads to call it
     *
     * @return The instance
     */
    public static synchronized DeviceDependentSettings getInstance(final Context ctx) {
        // only override the context if the new param is not null and the saved context is not equal
        if (sCtx != ctx && ctx != null) {
            // A null context never replaces a stored one. A new context does not affect an
            // existing instance, because the file is read only once per instance.
            sCtx = ctx;
        }
        if (sInstance == null) {
            // Only the first call after start or after release() creates an instance. Each new
            // instance starts its own parse thread.
            sInstance = new DeviceDependentSettings();
        }
        return sInstance;
    }

    /**
     * Compares given strings. Returns false when either string is null. A trailing '+' on leaf
     * matches comp when it is equal or greater, a trailing '*' matches when comp starts with the rest of leaf,
     * otherwise both must be equal ignoring case.
     */
    private boolean matches(String leaf, String comp) {
        // A missing leaf or comparison value never matches.
        if ((leaf != null) && (comp != null)) {
            // Example: '4.4+' matches release '4.4' and '5.0', since '4.4' compares lower or equal
            // to both. '3.0.201+' matches '3.0.3'. The comparison goes character by character, not
            // by numeric parts.
            if (leaf.endsWith("+")) {
                // remove '+' and check needs to be '<=' since we can
                // have
                // 3.0.201+ or 3.0+
                return leaf.substring(0, leaf.length() - 1).compareToIgnoreCase(comp) <= 0;
            } else if (leaf.endsWith("*")) {
                // -----------------------------------------------
                // compare (BuildVersion)
                // -----------------------------------------------
                return comp.toLowerCase().startsWith(leaf.substring(0, leaf.length() - 1).toLowerCase());
            } else {
                return leaf.equalsIgnoreCase(comp);
            }
        } else {
            return false;
        }
    }

    /**
     * Adds new aliases list
     *
     * @param aliasList
     *            The aliases list
     */
    private void parseAliases(final NodeList aliasList) {

        // Alias elements are processed in document order. An alias that takes over another alias's
        // ids must therefore come after it, or it gets no ids and only a warning is logged. With
        // no alias elements at all, mAliases stays null and every alias search in manufacturer and
        // model matching is skipped.
        if (aliasList.getLength() > 0) {
            // create the alias map
            mAliases = new HashMap<String, List<String>>();

            for (int i = 0; i < aliasList.getLength(); i++) {
                final Element e = (Element) aliasList.item(i);
                final String name = e.getAttribute(ATTR_NAME);
                final String id = e.getAttribute(ATTR_ID);
                if (name != null) {
                    // add the id when given
                    if (Util.notNullOrEmpty(id)) {
                        // Several alias elements with the same name add up: each id is appended to
                        // the list already stored under that name.
                        List<String> idList = mAliases.get(name);
                        if (idList == null) {
                            idList = new LinkedList<String>();
                        }
                        idList.add(id);
                        mAliases.put(name, idList);
                    }
                    // No id: take over the ids of the referenced alias
                    else {
                        final String sub = e.getAttribute(ATTR_ALIAS);
                        if (Util.notNullOrEmpty(sub)) {
                            final List<String> subList = mAliases.get(sub);
                            if (subList == null) {
                                // Direct alias lists need to be defined before stacked alias lists
                                LogHandler.w(LOG_TAG, "parseAliases() - Missing alias - "
                                        + " ensure the aliases are defined in the correct order (1st direct, 2nd stacked)");
                            } else {
                                List<String> aliasIdList = mAliases.get(name);
                                if (aliasIdList == null) {
                                    aliasIdList = new LinkedList<String>();
                                }
                                // The referenced ids are copied at this point. Ids added to the
                                // referenced alias by later elements are not picked up.
                                aliasIdList.addAll(subList);
                                mAliases.put(name, aliasIdList);
                                LogHandler.d(LOG_TAG, "parseAliases() - "
                                        + subList.size() + " sub aliases for " + sub
                                        + " parsed");
                            }
                        } else {
                            LogHandler.w(LOG_TAG, "parseAliases() - Missing XML attribute: "
                                    + "Neither " + ATTR_ID + " nor " + ATTR_ALIAS + " attribute found!");
                        }
                    }
                }
            }
            LogHandler.d(LOG_TAG, "parseAliases() - "
                    + aliasList.getLength() + " alias definitions for " + mAliases.size()
                    + " aliases parsed");
        }
    }

    /**
     * Compares each node from the given node list with the build version (display or fingerprint).
     * If there is a match, all other settings found for this build version are set as the current
     * settings
     *
     * @param nodes
     *            The node list
     */
    private void parseBuild(final NodeList nodes) {
        // The fingerprint is lowercased once, and each buildversion is lowercased too, so the
        // substring test ignores case.
        String display = Build.FINGERPRINT.toLowerCase();

        for (int i = 0; i < nodes.getLength(); i++) {
            // get build version
            final Element e = (Element) nodes.item(i);
            final String bv = e.getAttribute(ATTR_BUILD_VERSION);

            // A node matches either the display id through matches(), where '+' and '*' apply, or
            // as a plain substring of the fingerprint.
            if (Util.notNullOrEmpty(bv)) {
                // match build display name or match build fingerprint
                if (matches(bv, Build.DISPLAY)
                    || display.contains(bv.toLowerCase())) {
                    LogHandler.d(LOG_TAG, "parseBuild() - settings for os version found");
                    // Every matching node is applied in document order, so a later match overrides
                    // the values of an earlier one.
                    setDefaultsFromNodeList(nodes.item(i).getChildNodes());
                }
            }
        }
    }

    /**
     * Compares each node from the given node list with the current manufacturer. If there is a match, the
     * current settings will be set as the current settings
     *
     * @param manu
     *            The node list
     */
    private void parseManufacturer(final NodeList manu) {
        // All matching manufacturer elements are applied in document order. Within one, the order
        // is manufacturer settings, then its firmware nodes, then its models. The more specific
        // values win because they are written last.
        for (int j = 0; j < manu.getLength(); j++) {
            final Element e = (Element) manu.item(j);
            // get manufacturer id
            final String manuId = e.getAttribute(ATTR_ID);
            // Id matches current manufacturer => set current settings
            if (Util.notNullOrEmpty(manuId)) {
                // Exact, case-sensitive comparison with Build.MANUFACTURER.
                if (manuId.equals(Build.MANUFACTURER)) {
                    LogHandler.d(LOG_TAG, "parseManufacturer() - settings for manufacturer found");
                    setDefaultsFromNodeList(manu.item(j).getChildNodes());
                    // getElementsByTagName searches all descendants, so this list also holds
                    // firmware nodes nested inside this manufacturer's model elements.
                    parseOSVersion(e.getElementsByTagName(TAG_FIRMWARE));
                    parseModel(e.getElementsByTagName(TAG_MODEL));
                }
            }
            // No id: search the aliases
            else {
                final String manuAlias = e.getAttribute(ATTR_ALIAS);
                if (Util.notNullOrEmpty(manuAlias) && (mAliases != null) && mAliases.containsKey(manuAlias)) {
                    // The element matches if any id listed under the referenced alias equals the
                    // manufacturer. The break keeps the element from being applied twice when the
                    // alias lists the same id more than once.
                    for (final String alias : mAliases.get(manuAlias)) {
                        if (alias.equals(Build.MANUFACTURER)) {
                            LogHandler.d(LOG_TAG, "parseManufacturer() - "
                                    + "settings for manufacturer found (alias)");
                            setDefaultsFromNodeList(manu.item(j).getChildNodes());
                            parseOSVersion(e.getElementsByTagName(TAG_FIRMWARE));
                            parseModel(e.getElementsByTagName(TAG_MODEL));
                            break;
                        }
                    }
                } else {
                    LogHandler.w(LOG_TAG, "parseManufacturer() - "
                            + "Missing XML attribute: Neither " + ATTR_ID + " nor " + ATTR_ALIAS
                            + " attribute found (or there are no aliases defined)!");
                }
            }
        }
    }

    /**
     * Compares each node from the given node list with the current model. If there is a match, the
     * current settings will be set as the current settings
     *
     * @param model
     *            The node list
     */
    private void parseModel(final NodeList model) {
        // This follows the same scheme as parseManufacturer, one level deeper. Model settings come
        // first, then firmware matched by OS version, then firmware matched by build version, each
        // overriding the one before.
        for (int j = 0; j < model.getLength(); j++) {
            final Element e = (Element) model.item(j);
            final String modelId = e.getAttribute(ATTR_ID);
            // Search for matching model
            if (Util.notNullOrEmpty(modelId)) {
                // Exact, case-sensitive comparison with Build.MODEL.
                if (modelId.equals(Build.MODEL)) {
                    LogHandler.d(LOG_TAG, "parseModel() - settings for model found");
                    setDefaultsFromNodeList(model.item(j).getChildNodes());
                    parseOSVersion(e.getElementsByTagName(TAG_FIRMWARE));
                    // The same firmware nodes go through both OS-version and build-version
                    // matching. A node is applied if either attribute matches, and build-version
                    // matches are written last, so they win.
                    parseBuild(e.getElementsByTagName(TAG_FIRMWARE));
                }
            }
            // Search for aliases
            else {
                final String alias = e.getAttribute(ATTR_ALIAS);
                if (Util.notNullOrEmpty(alias) && (mAliases != null) && mAliases.containsKey(alias)) {
                    LogHandler.d(LOG_TAG, "parseModel() - no id found - performing alias search");
                    for (final String an : mAliases.get(alias)) {
                        if (an.equals(Build.MODEL)) {
                            LogHandler.d(LOG_TAG, "parseModel() - settings for model found (alias)");
                            setDefaultsFromNodeList(model.item(j).getChildNodes());
                            parseOSVersion(e.getElementsByTagName(TAG_FIRMWARE));
                            parseBuild(e.getElementsByTagName(TAG_FIRMWARE));
                            break;
                        }
                    }
                } else {
                    LogHandler.w(LOG_TAG, "parseModel() - "
                            + "Missing XML attribute: Neither " + ATTR_ID + " nor " + ATTR_ALIAS
                            + " attribute found (or there are no aliases defined)!");
                }
            }
        }
    }

    /**
     * Compares each node from the given node list with the current android OS version. If there is a
     * match, the current settings will be set as the current settings
     *
     * @param ver
     *            The node list
     */
    private void parseOSVersion(final NodeList ver) {
        // Every firmware node whose osversion matches the release is applied in document order, so
        // a later range overrides an earlier one. Example: '4.0+' followed by '4.4+' on release
        // 5.0 leaves the '4.4+' values.
        for (int j = 0; j < ver.getLength(); j++) {
            // search for matching version
            final Element e = (Element) ver.item(j);
            final String v = e.getAttribute(ATTR_OS_VERSION);
            if (matches(v, Build.VERSION.RELEASE)) {
                LogHandler.d(LOG_TAG, "parseOSVersion() - settings for os version found");
                setDefaultsFromNodeList(ver.item(j).getChildNodes());
            }
        }
    }

    /**
     * Compares each node from the given node list with the product name. If there is a match,
     * the current settings will be set as current settings
     *
     * @param product
     *            The node list
     */
    private void parseProduct(final NodeList product) {
        for (int i = 0; i < product.getLength(); i++) {
            final Element e = (Element) product.item(i);
            final String name = e.getAttribute(ATTR_NAME);

            // Current app found => set
            if ((name != null) && name.equals(CLIENT_PRODUCT)) {
                LogHandler.d(LOG_TAG, "parseProduct() - settings for product found");
                setDefaultsFromNodeList(product.item(i).getChildNodes());
                // Product-level firmware is applied before the manufacturers so that manufacturer
                // and model values can override it. Because the search covers all descendants,
                // firmware nodes under manufacturers and models are matched here as well.
                parseOSVersion(e.getElementsByTagName(TAG_FIRMWARE));
                // Get manufacturers node list
                parseManufacturer(e.getElementsByTagName(TAG_MANUFACTURER));
            }
        }
    }

    /**
     * Main function to start parsing the settings config
     *
     * @param doc
     *            The document of the xml to parse
     * @return Always false
     */
    private boolean parseSettings(final Document doc) {
        // Aliases must be parsed before products, since manufacturer and model matching read
        // mAliases.
        if (doc != null) {
            // Get aliases node list for all
            NodeList nodes = doc.getElementsByTagName(TAG_ALIAS);
            parseAliases(nodes);
            // Get product node list
            nodes = doc.getElementsByTagName(TAG_PRODUCT);
            parseProduct(nodes);
            applyNetworkSettings();
        }
        return false;
    }

    /**
     * Sets the internally stored settings/properties.
     *
     * @param settings
     *            The current settings
     */
    private void setDefaultsFromNodeList(final NodeList settings) {
        // Only direct children are examined. Text and comment nodes have no attributes, which is
        // why attributes is used only after the node name matched a settings tag. Each attribute
        // present overwrites the value set by a less specific level; an absent attribute leaves
        // the earlier value unchanged.
        for (int i = 0; i < settings.getLength(); i++) {
            final Node node = settings.item(i);
            final NamedNodeMap attributes = node.getAttributes();
            // Microphone settings
            if (node.getNodeName().equals(TAG_MIC)) {
                Node attribute = attributes.getNamedItem(ATTR_GAIN_EARPIECE);
                if (attribute != null) {
                    // parseByte throws NumberFormatException for non-numeric text or for values
                    // outside -128..127. It is not caught here, so it ends the parse thread and
                    // later settings are not applied. Values in byte range are clamped to -9..12
                    // dB, e.g. '20' becomes 12 and '-15' becomes -9.
                    mMicGainEarpiece = Byte.parseByte(attribute.getNodeValue());
                    if (mMicGainEarpiece < -9) {
                        mMicGainEarpiece = -9;
                    } else if (mMicGainEarpiece > 12) {
                        mMicGainEarpiece = 12;
                    }
                    LogHandler.d(LOG_TAG, "parsed mic gain earpiece: " + mMicGainEarpiece);
                }
                attribute = attributes.getNamedItem(ATTR_GAIN_SPEAKERPHONE);
                if (attribute != null) {
                    mMicGainSpeakerphone = Byte.parseByte(attribute.getNodeValue());
                    if (mMicGainSpeakerphone < -9) {
                        mMicGainSpeakerphone = -9;
                    } else if (mMicGainSpeakerphone > 12) {
                        mMicGainSpeakerphone = 12;
                    }
                    LogHandler.d(LOG_TAG, "parsed mic gain speakerphone: " + mMicGainSpeakerphone);
                }
            }
            // Speaker settings
            else if (node.getNodeName().equals(TAG_SPEAKER)) {
                Node attribute = attributes.getNamedItem(ATTR_GAIN_EARPIECE);
                if (attribute != null) {
                    mSpeakerGainEarpiece = Byte.parseByte(attribute.getNodeValue());
                    if (mSpeakerGainEarpiece < -9) {
                        mSpeakerGainEarpiece = -9;
                    } else if (mSpeakerGainEarpiece > 12) {
                        mSpeakerGainEarpiece = 12;
                    }
                    LogHandler.d(LOG_TAG, "parsed speaker gain earpiece: " + mSpeakerGainEarpiece);
                }
                attribute = attributes.getNamedItem(ATTR_GAIN_SPEAKERPHONE);
                if (attribute != null) {
                    mSpeakerGainSpeakerphone = Byte.parseByte(attribute.getNodeValue());
                    if (mSpeakerGainSpeakerphone < -9) {
                        mSpeakerGainSpeakerphone = -9;
                    } else if (mSpeakerGainSpeakerphone > 12) {
                        mSpeakerGainSpeakerphone = 12;
                    }
                    LogHandler.d(LOG_TAG, "parsed speaker gain speakerphone: " + mSpeakerGainSpeakerphone);
                }
            }
            // Network settings
            else if (node.getNodeName().equals(TAG_NETWORK_TYPE)) {
                final Node attribute = attributes.getNamedItem(ATTR_MODE);
                if (attribute != null) {
                    final String modeString = attribute.getNodeValue();
                    if (Util.isIntValue(modeString)) {
                        final int mode = Integer.parseInt(modeString);
                        // map the xml value to the internal network mode
                        switch (mode) {
                            // XML values 0 and 1 are swapped for the internal mode: 0 becomes 1, 1
                            // becomes 0, and 2 stays 2.
                            case 0:
                                mNetworkMode = 1;
                                mNetworkModeSpecified = true;
                                break;
                            case 1:
                                mNetworkMode = 0;
                                mNetworkModeSpecified = true;
                                break;
                            case 2:
                                mNetworkMode = 2;
                                mNetworkModeSpecified = true;
                                break;
                            // An unknown integer such as 5 sets mode 0 but leaves
                            // mNetworkModeSpecified as it was. The flag stays true if a less
                            // specific level already set a valid mode.
                            default:
                                // unknown value => fall back to mode 0 without marking it as specified
                                mNetworkMode = 0;
                                break;
                        }
                        LogHandler.d(LOG_TAG, "parsed network mode: " + mNetworkMode + "(xml value = " + modeString + ")");
                    } else {
                        // A non-integer mode is only logged, and the previous network mode is
                        // kept.
                        LogHandler.e(LOG_TAG, "Error parsing the specified network mode."
                                + " Value: " + modeString);
                    }
                }
            }
            // Video settings
            else if (node.getNodeName().equals(TAG_VIDEO)) {
                Node attribute = attributes.getNamedItem(ATTR_MIN_WIDTH);
                if (attribute != null) {
                    String valString = attribute.getNodeValue();
                    // Non-integer video values are skipped without a log entry, and the previous
                    // value is kept.
                    if (Util.isIntValue(valString)) {
                        mVideoMinWidth = Integer.parseInt(valString);
                        LogHandler.d(LOG_TAG, "parsed video min width: " + mVideoMinWidth);
                    }
                }
                attribute = attributes.getNamedItem(ATTR_MIN_HEIGHT);
                if (attribute != null) {
                    String valString = attribute.getNodeValue();
                    if (Util.isIntValue(valString)) {
                        mVideoMinHeight = Integer.parseInt(valString);
                        LogHandler.d(LOG_TAG, "parsed video min height: " + mVideoMinHeight);
                    }
                }
                attribute = attributes.getNamedItem(ATTR_MIN_BITRATE);
                if (attribute != null){
                    String valString = attribute.getNodeValue();
                    if (Util.isIntValue(valString)) {
                        mVideoMinBitrate = Integer.parseInt(valString);
                        LogHandler.d(LOG_TAG, "parsed video min bitrate: " + mVideoMinBitrate);
                    }
                }
            }
        }
    }

    /**
     * Apply settings for network
     */
    private void applyNetworkSettings() {
        // Actually there are no network settings for now
    }

    /**
     * Function is synchronized
     *
     * Release the instance. Set the instance and the context to null.
     */
    public static synchronized void release() {
        // The next getInstance() call creates a new instance and parses the file again, but only
        // if a non-null context has been supplied by then.
        sInstance = null;
        sCtx = null;
    }

    /**
     * Returns all active settings for the current device
     *
     * @return A map containing all active dependences (key= dependence, value= value).
     * If the value does not exist, there is no active setting for this dependence.
     */
    public Map<String, String> getActiveDependences() {
        // Keys have the form '<tag> <attribute>', e.g. 'mic gain_earpiece' mapped to '3'. Gains
        // and video values of zero are left out, so an explicit 0 in the XML looks the same as no
        // setting. The network mode is included only when a recognised mode was matched.
        Map<String, String> activeDependences = new HashMap<String, String>();

        // Microphone settings
        if (mMicGainEarpiece != 0) {
            activeDependences.put(TAG_MIC + " " + ATTR_GAIN_EARPIECE, String.valueOf(mMicGainEarpiece));
        }
        if (mMicGainSpeakerphone != 0) {
            activeDependences.put(TAG_MIC + " " + ATTR_GAIN_SPEAKERPHONE, String.valueOf(mMicGainSpeakerphone));
        }
        // Speaker settings
        if (mSpeakerGainEarpiece != 0) {
            activeDependences.put(TAG_SPEAKER + " " + ATTR_GAIN_EARPIECE, String.valueOf(mSpeakerGainEarpiece));
        }
        if (mSpeakerGainSpeakerphone != 0) {
            activeDependences.put(TAG_SPEAKER + " " + ATTR_GAIN_SPEAKERPHONE, String.valueOf(mSpeakerGainSpeakerphone));
        }
        // Network settings
        if (mNetworkModeSpecified) {
            activeDependences.put(TAG_NETWORK_TYPE + " " + ATTR_MODE, String.valueOf(mNetworkMode));
        }
        // Video settings
        if (mVideoMinWidth != 0) {
            activeDependences.put(TAG_VIDEO + " " + ATTR_MIN_WIDTH, String.valueOf(mVideoMinWidth));
        }
        if (mVideoMinHeight != 0) {
            activeDependences.put(TAG_VIDEO + " " + ATTR_MIN_HEIGHT, String.valueOf(mVideoMinHeight));
        }
        if (mVideoMinBitrate != 0){
            activeDependences.put(TAG_VIDEO + " " + ATTR_MIN_BITRATE, String.valueOf(mVideoMinBitrate));
        }

        return activeDependences;
    }

    /**
     * @return The microphone gain for the earpiece device.
     * Only applied, when there was a setting specified in the xml
     */
    public byte getMicrophoneGainEarpiece() {
        return mMicGainEarpiece;
    }

    /**
     * @return The microphone gain for the speakerphone device.
     * Only applied, when there was a setting specified in the xml
     */
    public byte getMicrophoneGainSpeakerphone() {
        return mMicGainSpeakerphone;
    }

    /**
     * @return The network mode
     *
     *            -1 : no mode specified
     */
    public int getNetworkMode() {
        // This is -1 only when no network node with an integer mode was applied. An unrecognised
        // integer mode gives 0.
        return mNetworkMode;
    }

    /**
     * @return The speaker gain for the earpiece device.
     * Only applied, when there was a setting specified in the xml
     */
    public byte getSpeakerGainEarpiece() {
        return mSpeakerGainEarpiece;
    }

    /**
     * @return The speaker gain for the speakerphone device.
     * Only applied, when there was a setting specified in the xml
     */
    public byte getSpeakerGainSpeakerphone() {
        return mSpeakerGainSpeakerphone;
    }

    /**
     * This stays 0 unless a matching video node sets min_width. The same holds for min_height and
     * min_bitrate in the getters below.
     */
    public int getVideoMinWidth() {
        return mVideoMinWidth;
    }

    public int getVideoMinHeight() {
        return mVideoMinHeight;
    }

    public int getVideoMinBitrate() {
        return mVideoMinBitrate;
    }

    /**
     * @return True when there was a network mode setting found, false when not
     */
    public boolean isNetworkModeSpecified() {
        // Once set to true, this stays true even if a later matching node carries an unknown mode.
        return mNetworkModeSpecified;
    }

}
