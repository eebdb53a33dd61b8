/*
 * Accumulates the measurements of one URL pattern between resets. Each URL tree passed to
 * addURLInfo or updateAllUrlCount adds its execution time under "ALL_URLS" and each node's
 * exclusive time under that node's type. Each key keeps a running count, sum and rounded average.
 * Slow and error URLs are also kept in two lists ordered by falling execution time and capped by
 * UPDManager limits. reset clears all of this while keeping the name and pattern string, and sets
 * the modified flag back to false.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class URLPatternData {
    
    String pName;
    String pStr;
    /**
     * Set only when a URL with non-negative execution time is added, and cleared by reset.
     */
    boolean modified;
    
    /**
     * sumOf, numOf and avgOf share keys: each sub-component name is preset by resetHashtables.
     */
    Hashtable sumOf = new Hashtable();
    Hashtable numOf = new Hashtable();
    Hashtable avgOf = new Hashtable();
    
    List SlowURLsList = new ArrayList();
    List ErrorURLsList = new ArrayList();
    
    /**
     * Shared zero value put in the tables for every ordinary sub-component on reset.
     */
    static final Double defaultDouble = new Double(0.0);

    URLPatternData(String pName) 
    {
        // Called for the first time.
        this.pName = pName;
        reset();
    }
    
    URLPatternData(String pName, String pStr) 
    {
        // Called for the first time.
        this.pName = pName;
        this.pStr  = pStr;
        reset();
    }
    
    public synchronized void setpStr(String patternString)
    {
        this.pStr = patternString;
    }

    synchronized void reset() 
    {
        resetHashtables();
        
        modified    = false;
        
        // Each stored MethodInfo has its URL tree cleared before the list is emptied.
        for(int i = 0; i < SlowURLsList.size(); i++)
        {
            MethodInfo Minfo = (MethodInfo)SlowURLsList.get(i);
            Minfo.clearURLTree();
        }
        SlowURLsList.clear();
        
        for(int i = 0; i < ErrorURLsList.size(); i++)
        {
            MethodInfo Minfo = (MethodInfo)ErrorURLsList.get(i);
            Minfo.clearURLTree();
        }
        ErrorURLsList.clear();
        
        // pName and pStr are not reset here.
    }
    
    private synchronized void resetHashtables()
    {
        sumOf.clear();
        numOf.clear();
        avgOf.clear();
        
        String subCompName;
        for (int r = 0; r < PropsManager.subCompNames.length; r++) 
        {
            subCompName = PropsManager.subCompNames[r];
            
            // These sub components start at -5.0 instead of 0.0 in all three tables, until
            // updateHashtables counts their first time from 0.
            if (subCompName.equals("EJB") || subCompName.equals("JAXM")
                || subCompName.equals("JNDI") || subCompName.equals("JXTA")
                || subCompName.equals("RMI") || subCompName.equals("NATIVE") ) 
            {
                sumOf.put(subCompName, new Double(-5.0));
                numOf.put(subCompName, new Double(-5.0));
                avgOf.put(subCompName, new Double(-5.0));
            } 
            else 
            {
                sumOf.put(subCompName, defaultDouble);
                numOf.put(subCompName, defaultDouble);
                avgOf.put(subCompName, defaultDouble);
            }
        }
    }
    
    // Adds the time to the count, sum and average of the sub component type; negative times are skipped
    private void updateHashtables(String subCompType, double time)
    {
        // Written as a negation so that NaN is skipped along with negative times.
        if(!(time >= 0))
        {
            return ;
        }
        
        Double numSubCompDbl = (Double) numOf.get(subCompType);
        // A negative count marks the -5.0 start value. The count and sum restart from zero, so a
        // first EJB time of 2.0 gives count 1, sum 2.0 and average measurize(2.0).
        if (numSubCompDbl < 0)
        {
            numSubCompDbl = defaultDouble;
            sumOf.put(subCompType, defaultDouble);
        }
        // As a worked example, count 2 and sum 3.0 with time 1.5 become count 3, sum 4.5 and
        // average measurize(1.5).
        numSubCompDbl++;
        numOf.put(subCompType,numSubCompDbl);

        Double totalTimeDbl = (Double) sumOf.get(subCompType);
        totalTimeDbl += time;
        sumOf.put(subCompType,totalTimeDbl);

        Double avgTimeDbl = JTMUtils.measurize(totalTimeDbl / numSubCompDbl);
        avgOf.put(subCompType,avgTimeDbl);
    }
    
    //recursively parses the Minfo tree
    //  updates the three hashtables with the exclusive time of each Minfo in the tree
    private void parseMinfoAndCalc(MethodInfo Minfo)
    {
        // Counts every node in the tree, root included, under its own type with its exclusive
        // time.
        String subCompType = Minfo.getType();
        double exclTime = Minfo.getExclusiveTime();
        updateHashtables(subCompType, exclTime);
        
        List childMinfo = Minfo.getChildMinfos();
        Iterator itr = childMinfo.iterator();
        
        while(itr.hasNext())
            parseMinfoAndCalc((MethodInfo) itr.next());
    }

    /**
     * Inserts before the first entry with a smaller execution time, so equal times go after
     * existing ones. Times [5,3,1] plus 3 give [5,3,3,1], and with MaxURLs 3 the 1 is dropped. The
     * time is counted under URLSubcompName even when the new entry itself is the one dropped, and
     * only the last entry is removed, once per call.
     */
    void SortedAddToURLList(List URLsList, MethodInfo MI2Add, String URLSubcompName, int MaxURLs)
    {
        double MI2Add_ExecTime = MI2Add.getExecutionTime();
        int i;
        
        for(i = 0; i < URLsList.size(); i++)
        {
            MethodInfo thisMinfo = (MethodInfo)URLsList.get(i);
            if(thisMinfo.getExecutionTime() < MI2Add_ExecTime)
                break;
        }
        URLsList.add(i, MI2Add);
        updateHashtables(URLSubcompName, MI2Add_ExecTime);
        
        if(URLsList.size() > MaxURLs)
        {
            // delete the smallest method info
            URLsList.remove(URLsList.size() - 1);
        }
    }
    
    /**
     * Stores the URL in the slow and/or error URL list of this pattern if it is a slow or error URL.
     * @return boolean true if the URL was stored
     */
    public boolean storeURLIfNeeded(MethodInfo MI2Add)
    {
        // A URL that is both slow and error goes into both lists and is counted under both keys.
        if((MI2Add.isSlowURL() || MI2Add.isErrorURL()) && MI2Add.getExecutionTime() >= 0)
        {
        	if(MI2Add.isSlowURL()){
                this.SortedAddToURLList(SlowURLsList, MI2Add, "SLOW_URLS", UPDManager.getMaxSlowURLs());
                JTMLog.logger.info("Added the following SLOW URL to slow urls list for pattern " + pName);
                JTMLog.logger.info(MI2Add.printTree());
            }
        	if(MI2Add.isErrorURL()){
                this.SortedAddToURLList(ErrorURLsList, MI2Add, "ERROR_URLS", UPDManager.getMaxErrorURLs());
                JTMLog.logger.info("Added the following ERROR URL to error urls list for pattern " + pName);
                JTMLog.logger.info(MI2Add.printTree());
            }
        	
            return true;
        } 
        else
            return false;
            
    }
    
    /**
     * Same counting as addURLInfo but never stores the URL in the slow or error lists. A negative
     * root time leaves modified unchanged and skips "ALL_URLS", but the child nodes are still
     * walked.
     */
    public synchronized void updateAllUrlCount(MethodInfo rootMI)
    {
        if(rootMI.getExecutionTime() >= 0)
            modified = true;
        
        updateHashtables("ALL_URLS", rootMI.getExecutionTime());
        parseMinfoAndCalc(rootMI);
    }
   
    /**
     * The exclusive time for each method in the URL tree is calulated and measured.
     * Also stores the URL if it is a slow or error URL.
     * @param rootMI
     */
    public synchronized void addURLInfo(MethodInfo rootMI) 
    {
    	if(PropsManager.showUrlInStdOut){
            System.out.println("URL :"+rootMI.getRawURL()+"  Execution Time is :"+rootMI.getExecutionTime());
    	}
        if(rootMI.getExecutionTime() >= 0)
            modified = true;
        
        updateHashtables("ALL_URLS", rootMI.getExecutionTime());
        parseMinfoAndCalc(rootMI);
        
        // Runs after the counting, so slow and error URLs are counted under "ALL_URLS" and their
        // sub-component types as well.
        boolean isStored = storeURLIfNeeded(rootMI);
        if(!isStored)
        {
            // rootMI is neither a slow nor an error URL.
            JTMLog.logger.info("Added data from the following URL tree into data for pattern " + pName);
            JTMLog.logger.info(rootMI.printTree());
            JTMLog.logger.debug(rootMI.getSimpleDetailsForURL());
        }
    }
    
    /**
     * Describes the pattern, its sub component counters and its slow URLs.
     */
    @Override
    public synchronized String toString()
    {
        double numSlows = 0;
        StringBuffer outSB = new StringBuffer();
        
        outSB.append("*******************************************************************************************");
        outSB.append("Pattern Name = ").append(pName).append("\n");
        outSB.append("Number of URLs matched by this pattern is ").append(((Double) numOf.get("ALL_URLS")).intValue()).append("\n");
        
        if(!modified)
            outSB.append("This UPD has not been modified since last poll.\n\n");
        else
            outSB.append("New data present.\n\n");

        outSB.append("Sum of Times : ").append(sumOf).append("\n");
        outSB.append("Number of subComp : ").append(numOf).append("\n");
        outSB.append("Averages : ").append(avgOf).append("\n");
        outSB.append("SlowURLsList.size = ").append(SlowURLsList.size()).append("\n\n");
        
        // Counts every slow URL added since reset, including ones dropped by the cap, so it can
        // exceed the list size printed above.
        numSlows = ((Double) numOf.get("SLOW_URLS"));
        
        if(numSlows != 0)
        {
            outSB.append("This UPD has additional data for ").append(numSlows).append(" slow URLs. Details:\n");
            for(int i = 0; i < SlowURLsList.size(); i++)
            {
                MethodInfo thisMinfo = (MethodInfo)SlowURLsList.get(i);
                
                outSB.append(thisMinfo.printTree()).append("\n");
            }           
        }
        else
        {
            outSB.append("This UPD did not match any slow URLs.\n");
        }
        
        outSB.append("*******************************************************************************************");
        
        return outSB.toString();
    }
    
    /**
     * Unlike reset, empties the tables and lists without clearing the stored URL trees or
     * refilling the tables.
     */
    public synchronized void prepForGC()
    {
        if (sumOf != null)
            sumOf.clear();
        
        if (numOf != null)
            numOf.clear();
        
        if (avgOf != null)
            avgOf.clear();
        
        if (SlowURLsList != null)
            SlowURLsList.clear();
        
        if (ErrorURLsList != null)
            ErrorURLsList.clear();
    }

    @Override
    protected void finalize() throws Throwable 
    {
        try 
        {
            this.prepForGC();
        } 
        finally 
        {
            super.finalize();
        }
    }

}
