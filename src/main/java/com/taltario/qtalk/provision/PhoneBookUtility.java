/*
 * Reads an XML phone book file into a list of PhoneInfo entries, one per Buddy element, taking the
 * display name and account from its Name and PhoneNumber children. The parsed list is cached in a
 * static field, so later calls return it without rereading until clearTempPhoneBook resets it.
 * Each entry is also put into a static table keyed by display name, and that table is kept across
 * resets.
 */
package com.taltario.qtalk.provision;

import com.taltario.qtalk.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PhoneBookUtility {

    private static final String TAG = "PhoneBookUtility";

    private final static String BUDDY = "Buddy";
    private final static String NAME = "Name";
    private final static String PHONE_NUMBER = "PhoneNumber";

    /**
     * Null means nothing has been parsed yet, the last parse failed, or the cache was cleared.
     */
    private static ArrayList<PhoneInfo> mDownloadPhoneBookResult = null;
    /**
     * Keyed by display name, so a later buddy with the same name replaces the earlier one here,
     * while both stay in the list.
     */
    private static Hashtable<String, PhoneInfo> mPbookTable = new Hashtable<String, PhoneInfo>();

    public static class PhoneInfo {

        //phone number as QuantaTalk Account
        private String mImData = null;

        //Buddy Name
        private String mDisplayName = null;

        public PhoneInfo(String imData, String displayName) {
            this.mImData = new String(imData);
            this.mDisplayName = new String(displayName);
        }

        public void setQTAccount(String imData) {
            this.mImData = new String(imData);
        }

        public String getQTAccount() {
            return mImData;
        }

        public void setDisplayName(String displayName) {
            this.mDisplayName = new String(displayName);
        }

        public String getDisplayName() {
            return mDisplayName;
        }
    }

    /**
     * Only the list is dropped, so the next parsePhoneBook call reads the file again; mPbookTable
     * keeps its entries.
     */
    public static void clearTempPhoneBook() {
        if (mDownloadPhoneBookResult != null) {
            mDownloadPhoneBookResult = null;
        }
    }


    /**
     * Returns null for a null path, a file with no Buddy elements, or any parse error, which is
     * logged rather than thrown.
     */
    public static List<PhoneInfo> parsePhoneBook(String phoneBook) throws Exception {
        if (phoneBook != null) {

            // On a cache hit the given path is ignored and the earlier result is returned.
            if (mDownloadPhoneBookResult == null) {
                try {
                    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                    // Keep external entities out of the parsed phone book where the parser supports it
                    try {
                        // A parser that lacks a feature throws here; the inner catch only logs it,
                        // so parsing still proceeds.
                        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (Exception e) {
                        Log.w(TAG, "parsePhoneBook: entity features not supported", e);
                    }
                    docFactory.setExpandEntityReferences(false);
                    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

                    File phoneBookFile = new File(phoneBook);
                    Document doc = docBuilder.parse(phoneBookFile);

                    // Merges adjacent text nodes so that getFirstChild below returns the whole
                    // value.
                    doc.getDocumentElement().normalize();
                    NodeList nodelist = doc.getElementsByTagName(BUDDY);
                    int size = nodelist.getLength();

                    // The cache stays null here, so the next call parses again.
                    if (size == 0) {
                        return null;
                    }

                    mDownloadPhoneBookResult = new ArrayList<PhoneInfo>();

                    for (int i = 0; i < size; i++) {
                        // Starts with empty strings, so a buddy lacking a Name or PhoneNumber
                        // child keeps "".
                        PhoneInfo phone_info = new PhoneInfo("", "");
                        Node list = nodelist.item(i);
                        NodeList children =
                                list.getChildNodes();
                        for (int j = 0; j < children.getLength(); j++) {
                            Node child = children.item(j);

                            String node_name = child.getNodeName();
                            // Case-insensitive, so "name" or "NAME" matches too.
                            if (node_name.equalsIgnoreCase(NAME)) {
                                // An empty element such as <Name/> has no first child, so this
                                // throws, and the catch below discards the entire result.
                                phone_info.setDisplayName(child.getFirstChild().getNodeValue());
                            } else if (node_name.equalsIgnoreCase(PHONE_NUMBER)) {
                                phone_info.setQTAccount(child.getFirstChild().getNodeValue());
                            }
                        }
                        mDownloadPhoneBookResult.add(phone_info);
                        mPbookTable.put(phone_info.getDisplayName(), phone_info);
                    }
                } catch (Exception e) {
                    // Any entries already added are discarded and the method returns null, though
                    // mPbookTable keeps those entries.
                    mDownloadPhoneBookResult = null;
                    Log.e(TAG, "parsePhoneBook: ", e);
                }
            }
        } else {
            mDownloadPhoneBookResult = null;
        }
        return mDownloadPhoneBookResult;
    }
}
