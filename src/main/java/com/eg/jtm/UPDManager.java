/*
 * Keeps the set of monitored URL patterns and the settings read from properties in step, and moves
 * collected data toward the agent in three stages. updatePatternData and the mode and level
 * setters edit PropsManager.patternTbl, and updateTbls then creates or renames one URLPatternData
 * in the working copy and one URLPatternMeasure in the transmit copy for each pattern name.
 * Measurements accumulate in the working copy; updateTC folds modified entries into the transmit
 * copy and resets them, and sendMeasures serializes the transmit copy and resets it. The class
 * lock serializes these stages, and updateTC also holds transmitCopySyncFlag. The remaining
 * setters parse property strings into PropsManager fields, ignore bad numbers, and raise change
 * flags that callers read and later reset.
 */
package com.eg.jtm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class UPDManager {
    /**
     * Working copy: pattern name to URLPatternData, filled between snapshots and cleared of
     * modified data by resetWC after each updateTC.
     */
    public static Hashtable UPDTblWC = new Hashtable();
    /**
     * Transmit copy: pattern name to URLPatternMeasure, written to the agent by sendMeasures and
     * reset after each successful send.
     */
    public static Hashtable UPMTblTC = new Hashtable();
    /**
     * Set false when the pattern string is null or "none"; setValidPattern(false) also empties all
     * three pattern tables.
     */
    private static boolean isValidPattern = true;
    
    /**
     * Lock object taken inside updateTC while the working copy is folded into the transmit copy.
     */
    public static String transmitCopySyncFlag = new String("workingCopyToTransmitCopy");

    /**
     * Accepts "name:pattern" entries separated by commas, e.g. "A: /a, B:/b/c" gives patternTbl
     * {A=/a, B=/b/c}. Null or "none" (any case) clears every table instead. Text after a second
     * ':' in an entry is dropped, and an entry without text on both sides of a ':' is skipped.
     */
    public static void updatePatternData(String patternsString)
    {
        // Names seen in this call; afterwards, any pattern in patternTbl whose name is not in this
        // list is removed with its data.
        ArrayList currentPatternsList = new ArrayList();

        if(patternsString == null)
        {
            UPDManager.setValidPattern(false);
        }
        else if(patternsString.equalsIgnoreCase("none"))
        {
            UPDManager.setValidPattern(false);
        }
        else
        {
            UPDManager.setValidPattern(true);
            String[] patterns = patternsString.split(",");
            if(patterns.length != 0)
            for(String pattern : patterns)
            {
                String[] patternNameAndStr = pattern.split(":");  
                if(patternNameAndStr.length < 2)
                    continue;

                // to avoid problems like "TradeHome: /trade/TreadeSEBean/createUser,"
                patternNameAndStr[0] = patternNameAndStr[0].trim();
                patternNameAndStr[1] = patternNameAndStr[1].trim();

                currentPatternsList.add(patternNameAndStr[0]); //list of currently loaded pattern names.

                // A repeated name keeps the pattern string of its last entry, since put replaces
                // the earlier value.
                PropsManager.patternTbl.put(patternNameAndStr[0], patternNameAndStr[1]); //dynamically update patternTbl
            }
        }

        // Only reached with entries to compare against when the string was parsed; an invalid
        // string has already emptied every table.
        if(UPDManager.isValidPattern() == true)
        {
            // Enumerates a clone because removePatternData removes keys from patternTbl during the
            // loop.
            Hashtable cloneTable = (Hashtable) PropsManager.patternTbl.clone();
            Enumeration patternEnum = cloneTable.keys();
            UPDManager.setValidPattern(true);
            while(patternEnum.hasMoreElements()) 
            {
                String pName = (String) patternEnum.nextElement();

                if(!currentPatternsList.contains(pName))
                {
                    UPDManager.removePatternData(pName);
                }
            }
        }

        currentPatternsList.clear();
        currentPatternsList = null;
        
        // Runs after removal, so the working and transmit copies get entries only for the names
        // that remain.
        updateTbls();
        
        JTMLog.logger.info("URL Pattern data updated with "+PropsManager.patternTbl.toString());
    }
    
    public static boolean isValidPattern() {
        return isValidPattern;
    }

    public static void setValidPattern(boolean isValidPattern) {
        UPDManager.isValidPattern = isValidPattern;
        
        // Turning validity on leaves the tables alone; only turning it off clears patternTbl and
        // both copies.
        if(!isValidPattern)
        {
            PropsManager.patternTbl.clear();
            UPDTblWC.clear();
            UPMTblTC.clear();
        }
    }

    /**
     * Rebuilds the filtered list from scratch. "None" in any case, or blank text, leaves it empty.
     * Entries are trimmed but kept when empty, so "a,,b" adds "a", "" and "b".
     */
    public static void updateFilteredPatternsTbl(String patternsString) 
    {
        PropsManager.FilteredPatternsList.clear();
        if(patternsString.equalsIgnoreCase("None") || patternsString.trim().length() == 0)
            return ;

        String[] patterns = patternsString.split(",");
        for(String pattern : patterns)
        {
            PropsManager.FilteredPatternsList.add(pattern.trim());
        }
    }
    
    public static Hashtable getUPDTblWC() {
        return UPDTblWC;
    }

    public static Hashtable getUPMTblTC() {
        return UPMTblTC;
    }
    
    // The working copy is cloned, and its modified entries are applied to the transmit copy
    public static synchronized void updateTC() 
    {        
        // Iterates a clone of the working copy, so the snapshot cannot shift under the loop.
        Hashtable workingCopy = null;
        boolean updated = false;
        
        JTMLog.logger.info("Snapshot manager is going to update transmit copy!!!");
        
        // Get exclusive lock on the transmitCopySyncFlag
        synchronized (transmitCopySyncFlag) 
        {
            // The UPDManager class lock is held too, which sendMeasures, resetWC and the table
            // updaters use.
            workingCopy = (Hashtable)UPDTblWC.clone();

            Enumeration WCEnum1 = workingCopy.keys();

            while(WCEnum1.hasMoreElements())
            {
                String pName = (String) WCEnum1.nextElement();
                URLPatternData UPD = (URLPatternData)workingCopy.get(pName);
                URLPatternMeasure UPM = (URLPatternMeasure)UPMTblTC.get(pName);

                // Only entries flagged modified since the last reset are applied to the transmit
                // measure of the same name.
                if (UPD.modified) 
                {
                    updated = true;
                    UPM.update(UPD);
                }
            }
            
            if(updated)
                JTMLog.logger.info("Updated the transmit copy");

            // now clear the modifed data in the working copy
            resetWC();
        }
    }
    
    /**
     * Called after patternTbl changes. In manual discovery mode each entry gets the configured
     * pattern string. In automatic mode null is passed, so new entries are built from the name
     * alone and existing ones have their string set to null.
     */
    public static void updateTbls() 
    { 
        Enumeration patternEnum = PropsManager.patternTbl.keys();
        
        while(patternEnum.hasMoreElements())
        {
            String pName = (String) patternEnum.nextElement();
            
            if(!PropsManager.isAutoURLPatternDiscovery)
            {
                String pStr = (String) PropsManager.patternTbl.get(pName);
                updateTblWC(pName, pStr);
                updateTblTC(pName, pStr);
            }
            else
            {
                updateTblWC(pName, null);
                updateTblTC(pName, null);
            }
        }
    }
    
    /**
     * Updates an existing entry in place, keeping its collected data; otherwise creates and stores
     * a fresh one.
     */
    private static synchronized void updateTblWC(String pName, String pStr) 
    {
        URLPatternData UPD = (URLPatternData)UPDTblWC.get(pName);
        
        if (UPD != null) 
        {
            // existing URLPatternData, so update it
            UPD.setpStr(pStr);
            JTMLog.logger.debug("Updated pattern string for pattern "+pName);
        } 
        else 
        {
            // Create a new URLPatternData and add it to UPDTbl
            // Called for the FIRST time.
            if(pStr != null)
            {
                UPD = new URLPatternData(pName, pStr);
            }
            else
            {
                UPD = new URLPatternData(pName);
            }
            
            UPDTblWC.put(pName, UPD);
        }
    }
    
    /**
     * Transmit-copy counterpart of updateTblWC: updates the pattern string of an existing measure
     * or creates one.
     */
    private static synchronized void updateTblTC(String pName, String pStr) 
    {
        URLPatternMeasure UPM = (URLPatternMeasure)UPMTblTC.get(pName);
        
        if(UPM != null)
        {
            // Existing URLPatternMeasure, so update it
            UPM.setPStr(pStr);
        }
        else 
        {
            // Create a new URLPatternMeasure and put it into UPMTbl, called for the FIRST time.
            if(pStr != null)
            { 
                UPM = new URLPatternMeasure(pName, pStr);
            }
            else
            {
                UPM = new URLPatternMeasure(pName);
            }
            UPMTblTC.put(pName, UPM);
        }
    }
    
    /**
     * Resets only entries flagged modified, keeping their name and pattern string.
     */
    private static synchronized void resetWC() 
    { 
        Enumeration UPDEnum = UPDTblWC.keys();
        
        while(UPDEnum.hasMoreElements())
        {
            String pName = (String) UPDEnum.nextElement();
            URLPatternData UPD = (URLPatternData)UPDTblWC.get(pName);
            
            if (UPD.modified) 
            {
                UPD.reset();
            }
        }
    }
    
    /**
     * Resets only modified transmit measures, once sendMeasures has written them.
     */
    private static synchronized void resetTC() 
    {
        Enumeration UPMEnum = UPMTblTC.keys();
        
        while(UPMEnum.hasMoreElements())
        {
            String pName = (String) UPMEnum.nextElement();
            URLPatternMeasure UPM = (URLPatternMeasure)UPMTblTC.get(pName);
            
            if (UPM.modified) 
            {
                UPM.reset();
            }
        }
    }
    
    // removes the pattern and its data from all tables
    private static void removePatternData(String pName)
    {
        PropsManager.patternTbl.remove(pName);
        URLPatternData UPD = (URLPatternData)UPDTblWC.get(pName);
        UPD.prepForGC();
        UPD = null;
        UPDTblWC.remove(pName);
        UPMTblTC.remove(pName);
    }

    /**
     * A string that does not parse leaves the threshold, the trace period and the log untouched.
     */
    public static void setSlowURLThreshold(String thresholdStr) {
        try{
            PropsManager.Slow_URL_Threshold = Double.parseDouble(thresholdStr);
            PropsManager.setMaxTracePeriod();
            JTMLog.logger.info("Slow_URL_Threshold parsed and set to "
                    +UPDManager.getSlowURLThreshold()+" seconds.");
        } catch(NumberFormatException nfe) {}
    }

    public static double getSlowURLThreshold() {
        return PropsManager.Slow_URL_Threshold;
    }

    /**
     * The value is in seconds and is stored in milliseconds: "60" gives egMeasPeriod 60000 and a
     * switchover cutoff of 600000 ms. Parsing happens first, so bad input changes nothing and
     * raises no flag.
     */
    public static void setEgMeasPeriod(String mpStr) {
        try{
            PropsManager.egMeasPeriod = Long.parseLong(mpStr)*1000;
            // Runs after egMeasPeriod holds the new value, and before the cutoff is recomputed
            // from it.
            SnapshotManager.scheduleSnapshotTaker();
            PropsManager.RASwitchOverCutoff = 10*PropsManager.egMeasPeriod; // in milliseconds = 10 * egMeasPeriod
            JTMLog.logger.info("Registered Agent Switchover cut off is "+PropsManager.RASwitchOverCutoff+"ms");
            
            UPDManager.setMeasPeriodChanged();
        }catch(NumberFormatException nfe){}
    }

    public static long getEgMeasPeriod() {
        return PropsManager.egMeasPeriod;
    }

    public static long getRASwitchOverCutoff() {
        return PropsManager.RASwitchOverCutoff;
    }
    
    /**
     * savePrevJTMPort runs before parsing, so bad input still copies the current port into
     * prev_JTM_Port. With port 8080 and "abc", both values end up 8080 and portChanged is not set.
     */
    public static synchronized void setJTMPort(String portStr) {
        try{
            savePrevJTMPort();  
            PropsManager.JTM_Port = Integer.parseInt(portStr);
            JTMLog.logger.info("JTM_Port parsed and set to "+UPDManager.getJTMPort());
            
            UPDManager.setPortChanged();
        }catch(NumberFormatException nfe){}
    }

    public static int getJTMPort() {
        return PropsManager.JTM_Port;
    }
    
    private static synchronized void savePrevJTMPort()
    {
        PropsManager.prev_JTM_Port = getJTMPort();
        JTMLog.logger.info("Previous JTM_Port set to "+UPDManager.getPrevJTMPort());
    }
    
    public static int getPrevJTMPort()
    {
        return PropsManager.prev_JTM_Port;
    }

    /**
     * Method to set the cutoff period
     * @param cutOffStr
     */
    public static void setMethExecCutOff(String cutOffStr) {
        try{
            double cutOff = Double.parseDouble(cutOffStr);
            PropsManager.Meth_Exec_CutOff = cutOff;
            JTMLog.logger.info("Method execution cutoff parsed and set to "
                    +UPDManager.getMethExecCutOff());
        } catch(NumberFormatException nfe) {}
    }
     /**
     * Method to get the cutoff period
     * @return double
     */

    public static double getMethExecCutOff() {
        return PropsManager.Meth_Exec_CutOff;
    }
    /**
     * Method to get the Maximun Showing number of SLOW URL 
     * @return integer
     */
    public static int getMaxSlowURLs() {
        return PropsManager.Max_Slow_URLs;
    }
    /**
     * Method to set the Maximun Showing number of SLOW URL
     * @param numURLsStr
     */
    public static void setMaxSlowURLs(String numURLsStr) {
        try{
             PropsManager.Max_Slow_URLs = Integer.parseInt(numURLsStr);
             JTMLog.logger.info("Maximum number of slow URLs  set to "
                    +UPDManager.getMaxSlowURLs());
        } catch(NumberFormatException nfe) {}
    }


    /**
     * Method to get the Maximun Showing number of Error URL
     * @return integer
     */
    public static int getMaxErrorURLs() {
        return PropsManager.Max_Error_URLs;
    }

    /**
     * Method to set the Maximun Showing number of Error URL
     * @param numURLsStr
     */
    public static void setMaxErrorURLs(String numURLsStr) {
        try{
             PropsManager.Max_Error_URLs = Integer.parseInt(numURLsStr);
             JTMLog.logger.info("Maximum number of Error URLs  set to "
                    +UPDManager.getMaxErrorURLs());
        } catch(NumberFormatException nfe) {}
    }
    
    /**
     * portChanged is raised by setJTMPort and stays true until resetPortChanged is called after
     * the change is handled.
     */
    public static boolean getPortChanged() {
        return PropsManager.portChanged;
    }

    public static void resetPortChanged() {
        JTMLog.logger.info("Port change handled");
        PropsManager.portChanged = false;
    }
    
    public static void setPortChanged() {
        JTMLog.logger.info("Registered port change in properties");
        PropsManager.portChanged = true;
    }
    
    /**
     * measPeriodChanged is raised by setEgMeasPeriod and stays true until resetMeasPeriodChanged.
     */
    public static boolean getMeasPeriodChanged() {
        return PropsManager.measPeriodChanged;
    }

    public static void resetMeasPeriodChanged() {
        JTMLog.logger.info("Measure Period change handled");
        PropsManager.measPeriodChanged = false;
    }
    
    public static void setMeasPeriodChanged() {
        JTMLog.logger.info("Registered measure period change in properties");
        PropsManager.measPeriodChanged = true;
    }

    public static void setDesigAgtInetAddr(String DesigAgt) {
        try
        {
            // Any exception, such as an unresolvable host, is logged and leaves all three
            // fields as they were.
            PropsManager.DesigAgtInetAddr = InetAddress.getByName(DesigAgt);
            PropsManager.useDesigAgtOnly = true;
            PropsManager.desigAgtChanged = true;
            JTMLog.logger.info("Accepting requests from Designated Agents only. Designated agent is now "+DesigAgt);
        }
        catch(Exception e){
            JTMLog.logger.warn("Designated agent "+DesigAgt+" could not be set", e);
        }
    }

    /**
     * Clears the address and the designated-only flag but leaves desigAgtChanged as it is.
     */
    public static void resetDesigAgtInetAddr() {
        
        PropsManager.DesigAgtInetAddr = null;
        PropsManager.useDesigAgtOnly = false;
        JTMLog.logger.info("Not using designated agents any more.");
    }

    public static InetAddress getDesigAgtInetAddr() {
        return PropsManager.DesigAgtInetAddr;
    }

    public static boolean isUseDesigAgtOnly() {
        return PropsManager.useDesigAgtOnly;
    }

    public static boolean hasDesigAgtChanged() {
        return PropsManager.desigAgtChanged;
    }

    /**
     * desigAgtChanged is set only by setDesigAgtInetAddr; callers clear it here once they have
     * acted on it.
     */
    public static void resetDesigAgtChanged() {
        PropsManager.desigAgtChanged = false;
    }
    
    // Do this in a synchronized method, since reseting or updating TC should be synchronized.
    public static synchronized void sendMeasures(ObjectOutputStream oos, ObjectInputStream ois)
    {
        try
        {
            // Holding the class lock keeps updateTC, resetTC, resetWC and the table updaters out
            // during the send.
            Enumeration patsEnum = PropsManager.patternTbl.keys();
            // Maps each pattern name in patternTbl to its transmit measure table. Names with no
            // transmit entry are logged and left out.
            Hashtable mainMeasureHT = new Hashtable();
            while(patsEnum.hasMoreElements())
            {
                String pName = (String) patsEnum.nextElement();
                URLPatternMeasure UPM = (URLPatternMeasure)UPDManager.getUPMTblTC().get(pName);
                
                if(UPM != null)
                {
                    // store the measures of the UPM under the pattern name
                    mainMeasureHT.put(pName, UPM.getMeasureTbl());
                    JTMLog.logger.info(pName+" -> "+UPM.toString());
                }
                else
                    JTMLog.logger.warn("Mismatch between current pattern list and "+
                                    "pattern measure data. No data found for pattern : "+ pName);
            }
            
            // The whole map goes out as one serialized object, followed by a flush.
            oos.writeObject(mainMeasureHT); // send the data
            oos.flush();
            
            if(mainMeasureHT != null)
            {
                mainMeasureHT.clear();
                mainMeasureHT = null;
            }
            
            // reset TC (not reset working copy because that is anyway reset every time WC data is copied into TC
            resetTC();
            
            // Also reset snapshot counter
            SnapshotManager.resetSnapshotCtr();
            
            JTMLog.logger.debug("Successfully sent data to agent");
        } catch(IOException ioe)
        {
            JTMLog.logger.warn("Exception sending data back to agent.", ioe);
        }
    }
        
    /**
     * Any mode other than "Manual" (any case) turns automatic discovery on. When the mode differs,
     * case-insensitively, from the previous one, all pattern data is dropped. Going from "Manual"
     * to "auto" clears everything, while "manual" to "Manual" clears nothing.
     */
    public static void setURLPatternDiscoveryMode(String patternMode) 
    {
        PropsManager.urlPatternMode = patternMode;
        PropsManager.isAutoURLPatternDiscovery = true;
        
        if(patternMode.equalsIgnoreCase("Manual") ) 
        {
            PropsManager.isAutoURLPatternDiscovery = false;
        }
        
        // switch from/to automatic mode : remove all current pattern data
        if(!PropsManager.prevURLPatternMode.equalsIgnoreCase(patternMode))
        {
            JTMLog.logger.info("Switching URL pattern discovery "
                    +PropsManager.prevURLPatternMode+" to "+patternMode);
            PropsManager.prevURLPatternMode = patternMode;
            
            Hashtable cloneTable = (Hashtable) PropsManager.patternTbl.clone();
            Enumeration patternEnum = cloneTable.keys();
            while(patternEnum.hasMoreElements()) 
            {
                String pName = (String) patternEnum.nextElement();
                UPDManager.removePatternData(pName);
            }
        }
    }
    
    /**
     * Anything that is not a positive integer becomes 2: "0", "-3" and "x" all give 2, while "4"
     * gives 4.
     */
    public static void setNoOfURLSegments(String urlLevel)
    {
        int level = 2;
        
        try
        {
            level = Integer.parseInt(urlLevel);
            
            if(level <= 0)
                level = 2;
        }catch(NumberFormatException nfe)
        {
            level = 2;
        }
        
        PropsManager.URLLevel = level;
        
        // flush pattern data to apply new URL level
        if(PropsManager.isAutoURLPatternDiscovery)
            UPDManager.removePatternData(PropsManager.URLLevel);
    }
    
    public static int getURLlevel()
    {
        return PropsManager.URLLevel;
    }
    
    /**
     * Removes every pattern currently in patternTbl, enumerating a clone since removal edits the
     * table.
     */
    private static void removePatternData(int urlLevel)
    {
        Hashtable cloneTable = (Hashtable) PropsManager.patternTbl.clone();
        Enumeration patternEnum = cloneTable.keys();
        
        while(patternEnum.hasMoreElements()) 
        {
            String pName = (String) patternEnum.nextElement();
            UPDManager.removePatternData(pName);
        }
    }

    /**
     * Resets the modified entries of both copies before emptying them and patternTbl.
     */
    public static void clearStoredData() 
    {
        resetWC();
        resetTC();

        UPDTblWC.clear();
        UPMTblTC.clear();
        
        PropsManager.patternTbl.clear();
    }
}
