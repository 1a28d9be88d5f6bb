/*
 * Reads the SN record from runenv/SN.txt through a "versionManager" batchRead on FoService,
 * decrypts it into a 15-character string and slices it into expiry date, usage limit, version,
 * product code, edition and flag fields kept in static state. init must run before the getters
 * return meaningful values. Once the product code is accepted, parsing also loads build metadata
 * from runenv/build.txt. refresh reads the SN3 field of the same file, decrypts each
 * comma-separated entry and hands the resulting map to DefaultCallFlow, while containsSn reads a
 * separate map supplied through setExistingSns.
 */
package com.valbetro.display.web;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoRequestLocal;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.FoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;
import com.valbetro.util.Crypt;
import com.valbetro.voice.common.DefaultCallFlow;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class LicenseCheck
{
    static String versionText;
    static int versionNumber;
    static String limitType = "";
    static String limitLevel = "";

    static long licenseLimit;

    static String serialNumber = "";
    static String buildVersion = "";
    static String buildDate = "";

    static boolean commercial = false;
    static boolean enterprise = false;
    static boolean professional = false;
    static boolean standard = false;
    static boolean demo = false;
    static boolean free = false;

    static HashMap existingSns = new HashMap();

    static long checkCounter = -1; // remaining days are only recomputed every 50 calls
    static long cachedDaysLeft = -1; // last computed remaining days
    static Logger log= Logger.getLogger(LicenseCheck.class.getName());
    public LicenseCheck() throws Exception
    {

    }

    public static String defaultKey()
    {
        return "12345";
    }

    /**
     * returns the first non-empty value for key found in the list of rows
     */
    private static String findValue(String key, ArrayList ls) throws Exception
    {
        // Rows are scanned in list order, so an empty list or one where no row has a non-empty
        // value for the key yields the empty string.
        for (int i = 0; i < ls.size(); i++)
        {
            MyHashMap h = (MyHashMap) ls.get(i);

            if (h.get2(key).length() > 0)
                return h.get2(key);
        }

        return "";
    }

    private static void reserved() throws Exception
    {

    }

    /**
     * Any format violation throws, leaving whatever static fields were assigned by earlier steps
     * in place; the flag booleans are only ever set to true here, never reset.
     */
    private static void parseLicense() throws Exception
    {

        FoRequestI fr = new FoRequestLocal("versionManager");

        fr.setParameter("action", "batchRead");

        fr.setParameter("_filename_", SysPara.baseRealParentPath + "runenv/SN.txt");

        FoService fs = new FoService();

        FoResponseI fp = new FoResponse();

        fs.execute(fr, fp);

        // Each element of the result is itself a list of MyHashMap rows; when several records have
        // _indexId_ SN, the last one wins because each match overwrites serialNumber.
        ArrayList result = (ArrayList) fp.getParameter("ArrayList"); // load all
        // the SN
        // data
        for (int k = 0; k < result.size(); k++)
        {
            ArrayList temp_result = (ArrayList) result.get(k);

            if (findValue("_indexId_", temp_result).equalsIgnoreCase("SN"))
                serialNumber = findValue("SN1", temp_result);

        }
        serialNumber = serialNumber.trim();

        if (serialNumber.length() == 0)
        {

            throw new Exception("sp error 100");
        }
        // The decrypted string must be exactly 15 characters: 0-3 date digits, 4 limit type, 5
        // limit level, 6 product code, 7-9 version, 10 edition letter, 11-12 flag code, 13-14
        // check digits.
        String decodedSerialNumber = Crypt.decrypt_2(Crypt.getKey(), serialNumber);

        if ((decodedSerialNumber == null) || (decodedSerialNumber.length() != 15))
        {

            throw new Exception("sp error 101");
        }
        versionText = decodedSerialNumber.substring(7, 10);

        // Dots become zeros so the three characters parse as an integer, e.g. "3.6" becomes "306".
        if (versionText.indexOf(".") != -1)
        {

            versionText = versionText.replace(".", "0");
        }
        log.debug(new StringBuffer("productVersion=").append(versionText).toString());
        versionNumber = Integer.valueOf(versionText).intValue();

        // From version 306 onward the limit type must be a to d and the level 1 to 9; a non-digit
        // level makes Integer.valueOf throw. Earlier versions get type b and level 1.
        if (versionNumber >= 306)
        {
            limitType = decodedSerialNumber.substring(4, 5);

            if ((limitType.equals("a") == false) && (limitType.equals("b") == false) && (limitType.equals("c") == false)
                    && (limitType.equals("d") == false))
            {

                throw new Exception("sp error invalid Limit type[abcde]");
            }
            limitLevel = decodedSerialNumber.substring(5, 6);

            if (((limitType.equals("a")) || (limitType.equals("b")) || (limitType.equals("c")) || (limitType.equals("d")))
                    && ((Integer.valueOf(limitLevel).intValue() > 9) || (Integer.valueOf(limitLevel).intValue() < 1)))
            {

                throw new Exception("sp error invalid Limit data");
            }
        }
        else
        {
            limitType = "b";
            limitLevel = "1";
        }

        String day_str = decodedSerialNumber.substring(0, 4);

        // The four date digits plus "0" plus the one-character level give six characters, e.g.
        // "2512" with level "3" gives "251203"; non-digit input fails the isNumber check.
        String dt = new StringBuffer(String.valueOf(day_str)).append("0").append(limitLevel).toString();

        if ((!ComUtil.isNumber(dt)) || (dt.length() != 6))
        {

            throw new Exception("sp error 102");
        }

        // When dt starts with 9 there is no real expiry: the date is fixed far ahead and the limit
        // is the last five digits, e.g. "9001" with level "2" gives "900102" and a limit of 102.
        // Otherwise dt is read as yymmdd, so "251203" becomes "2025-12-03" with the fixed limit.
        if (!dt.startsWith("9"))
        {

            // Month and day are only checked against upper bounds here.
            if ((Integer.valueOf(dt.substring(2, 4)).intValue() > 12)
                    || (Integer.valueOf(dt.substring(4, 6)).intValue() > 31))
            {

                throw new Exception("sp error 103");
            }
            expireDate = new StringBuffer("20").append(dt.substring(0, 2)).append("-").append(dt.substring(2, 4))
                    .append("-").append(dt.substring(4, 6)).toString();
            licenseLimit = 10000000; // 1000w
        }

        else
        {

            expireDate = "2099-01-01";

            licenseLimit = Long.valueOf(dt.substring(1)).longValue();
        }
        // Only product code "C" is accepted (otherwise error 104), and within it the edition
        // letter E, P, S, D or F sets exactly one flag, while any other letter throws error 105.
        String prodname = decodedSerialNumber.substring(6, 7);
        licenseType = decodedSerialNumber.substring(10, 11);
        flagCode = decodedSerialNumber.substring(11, 13);
        // Non-numeric check digits make Integer.valueOf throw, aborting the parse after the
        // product code and flag code are already stored.
        checkDigits = Integer.valueOf(decodedSerialNumber.substring(13, 15)).intValue();
        log.debug(new StringBuffer("prodname=").append(prodname).toString());
        if (prodname.equals("C"))
        {

            commercial = true;
            productLine = "LV";
            if (licenseType.equals("E"))
            {

                enterprise = true;
            }
            else if (licenseType.equals("P"))
            {

                professional = true;
            }
            else if (licenseType.equals("S"))
            {

                standard = true;
            }

            else if (licenseType.equals("D"))
            {

                demo = true;
            }
            else if (licenseType.equals("F"))
            {

                free = true;
            }
            else
            {

                throw new Exception("sp error 105");
            }
            loadBuildInfo();
        }
        else
        {

            throw new Exception("sp error 104");
        }
    }

    public static void reserveExtra() throws Exception
    {
        reserved();
    }

    public static void init() throws Exception
    {

        parseLicense();
    }

    /**
     * Same batchRead pattern as the serial lookup; the last BUILD record wins, and fields missing
     * from it come back as empty strings.
     */
    private static void loadBuildInfo() throws Exception
    {

        FoRequestI fr = new FoRequestLocal("versionManager");

        fr.setParameter("action", "batchRead");

        fr.setParameter("_filename_", SysPara.baseRealParentPath + "runenv/build.txt");

        FoService fs = new FoService();

        FoResponseI fp = new FoResponse();

        fs.execute(fr, fp);

        ArrayList result = (ArrayList) fp.getParameter("ArrayList");

        for (int k = 0; k < result.size(); k++)
        {
            ArrayList temp_result = (ArrayList) result.get(k);

            if (findValue("_indexId_", temp_result).equalsIgnoreCase("BUILD"))
            {
                buildVersion = findValue("BuildVersion", temp_result);
                buildDate = findValue("BuildDate", temp_result);
            }

        }
    }

    /**
     * Only enterprise and professional count as paid; standard, demo and free do not.
     */
    public static boolean isPaidEdition()
    {
        if (enterprise || professional)
        {
            return true;
        }
        return false;
    }

    public static boolean isEnterprise()
    {
        return enterprise;
    }

    public static boolean isStandard()
    {
        return standard;
    }

    public static boolean isProfessional()
    {
        return professional;
    }

    public static boolean isDemo()
    {
        return demo;
    }
    
    public static boolean isFree()
    {
    	return free;
    }
    
    public static String getExpireDate()
    {
        return expireDate;
    }

    static String expireDate;

    public static String getVersionText()
    {
        return versionText;
    }

    static String productLine;

    public static String getProductLine()
    {
        return productLine;
    }

    static String serialKey;

    static String licenseType;

    public static String getLicenseType()
    {
        return licenseType;
    }

    public static String getBuildVersion()
    {
        return buildVersion;
    }

    public static String getBuildDate()
    {
        return buildDate;
    }

    public static boolean isExpired()
    {

        // Compares the two date strings directly, and because the test is >= 0 the license counts
        // as expired on the expiry day itself.
        if (DateHelper.getCurDate().compareTo(expireDate) >= 0)
        {

            return true;
        }
        return false;
    }

    public static long getRemainingDays()
    {
        // The counter starts at -1, so the first call brings it to 0 and computes; after that only
        // calls 51, 101 and so on recompute, and the rest return the cached value.
        checkCounter++;
        if ((checkCounter % 50) != 0)
            return cachedDaysLeft;

        long daysleft = -1;

        try
        {
            long timediffInMillis = DateHelper.getTimeDiffByLongestStr(new StringBuffer(String.valueOf(DateHelper
                    .getCurDate())).append("00:00:01").toString(), new StringBuffer(String.valueOf(expireDate))
                    .append("00:00:01").toString());

            log.debug(new StringBuffer("expireDate=").append(expireDate).toString());
            // Milliseconds are turned into whole days plus one, e.g. a difference of 86,400,000 ms
            // gives 2; any exception from the date helper yields -1, which is then cached.
            daysleft = timediffInMillis / (24 * 60 * 60 * 1000) + 1;
        }
        catch (Exception e)
        {
            daysleft = -1;
        }
        cachedDaysLeft = daysleft;
        return cachedDaysLeft;
    }

    public static long getLicenseLimit()
    {
        return licenseLimit;
    }

    static int checkDigits;

    static String flagCode;

    public static void setExistingSns(HashMap h)
    {

        // Replaces the map reference that containsSn reads; loadExistingSns never updates this
        // field.
        existingSns = h;
    }

    public static boolean containsSn(String key)
    {

        return existingSns.containsKey(key);
    }

    public static boolean isFlagZero()
    {

        // flagCode stays null until the serial has been parsed up to the flag slice.
        if (flagCode == null)
        {

            return false;
        }

        if (flagCode.equals("00"))
        {

            return true;
        }

        return false;
    }

    public static boolean hasFlagIn(HashMap h)
    {

        // Before parsing, flagCode is null, and HashMap accepts a null key, so this then reports
        // whether h holds a null key.
        return h.containsKey(flagCode);
    }

    public static boolean isCommercial()
    {
        return commercial;
    }
    
    public static void refresh() throws Exception
    {
    	loadExistingSns();
    }
    /**
     * find existing sn list and store
     */

    static void loadExistingSns() throws Exception
    {

        // The map is built before the try so that on any failure (no SN3 value, a decrypt error)
        // the entries decrypted so far are still passed to DefaultCallFlow.
        HashMap h = new HashMap();

        try
        {
            FoRequestI fr = new FoRequestLocal("versionManager");

            fr.setParameter("action", "batchRead");

            fr.setParameter("_filename_", SysPara.baseRealParentPath + "runenv/SN.txt");

            FoService fs = new FoService();

            FoResponseI fp = new FoResponse();

            fs.execute(fr, fp);

            ArrayList result = (ArrayList) fp.getParameter("ArrayList"); // load
            // all
            // the
            // SN
            // data

            String sns = "";

            for (int k = 0; k < result.size(); k++)
            {
                ArrayList temp_result = (ArrayList) result.get(k);
                // As in parseLicense, SN3 comes from the last record whose _indexId_ is SN.
                if (findValue("_indexId_", temp_result).equalsIgnoreCase("SN"))
                    sns = findValue("SN3", temp_result);
            }

            sns = sns.trim();
            if (sns.length() == 0)
            {

                throw new Exception("sn3 is null");
            }

            String[] existingSn = MySplit.splitComma(sns);

            for (int i = 0; i < existingSn.length; i++)
            {
                // Each comma-separated entry is trimmed before decryption, and the decrypted value
                // is stored as both key and value, so duplicates collapse into one entry.
                String temp = Crypt.decrypt_2(Crypt.getKey(), existingSn[i].trim());
                h.put(temp, temp);
                log.info("existing sn stored");

            }
        }
        catch (Exception e)
        {

            DefaultCallFlow.setAccountMap(h);
            return;
        }
        DefaultCallFlow.setAccountMap(h);
    }
    
    public static String getLimitType()
    {
    	return limitType;
    }
    public static String getLimitLevel()
    {
    	return limitLevel;
    }
    public static int getVersionNumber()
    {
    	return versionNumber;
    }
}
