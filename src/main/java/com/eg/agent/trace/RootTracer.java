/*
 * Records timing events for intercepted methods. Each Begin hook builds a key from the dotted
 * class name, the method name and the parameter names that TraceUtils.getParamNames derives from
 * the descriptor, gathers extra properties (request details, SQL text and JDBC URL, SOAP, Axis or
 * HTTP call data, or none) and passes them to MethodEventProcessor.eventStarted under a category
 * such as FILTER, JDBC or SQL. The matching End hook calls eventEnded with a flag for a throw
 * exit. SQL text flows from the prepare hooks through statmentTable to the execute hooks. The POJO
 * and SQL-execute Begin hooks are gated by per-thread flags and return whether they started
 * anything, and the End hooks receive that result back as beginFlag. Exceptions are tracked in two
 * weakly keyed maps, so each Throwable is recorded once, and one first seen in a POJO method can
 * be reported at that method.
 */
package com.eg.agent.trace;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.jtm.JTMLog;
import com.eg.jtm.JTMUtils;
import com.eg.jtm.MethodEventProcessor;
import com.eg.jtm.MethodInfo;
import com.eg.jtm.PropsManager;
import com.eg.jtm.RequestIdentifier;
import com.eg.jtm.UPDManager;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static hooks called from instrumented methods. Each Begin starts an event keyed by the method
 * signature, and the matching End closes it. The opcode ATHROW marks an exit by throw. Most hooks
 * return at once when PropsManager.TalkingToAgent is false.
 */
public class RootTracer {
    /**
     * Maps a prepared or callable statement object to the SQL it was prepared with, or to "-".
     * Entries stay until a close()V on the same object is seen in jdbcStatmentMethodBegin, or the
     * statement is no longer reachable: keys are held weakly.
     */
    private static Map statmentTable=Collections.synchronizedMap(new WeakHashMap());
    /**
     * Throwables already recorded by recordEntryandSqlException, each mapped to dummyIntVal; only
     * the presence of a key matters, so a Throwable passing through several entry-point or SQL
     * hooks is recorded once. Keys are weak, and every access goes through code synchronized on
     * RootTracer.class, since WeakHashMap is not thread-safe.
     */
    private static WeakHashMap trackerMapforEntryandSQLException = new WeakHashMap();
    /**
     * Throwables seen by recordPOJOException, each mapped to the MethodInfo that was current on
     * the thread at that moment; recordEntryPointException reads it back to report the exception
     * at that method. It is guarded by the RootTracer.class lock, like the map above.
     */
    private static WeakHashMap trackerMapForPOJOException = new WeakHashMap();
    /**
     * Placeholder value for trackerMapforEntryandSQLException: it only has to be non-null so that
     * isFirstEntryAndSqlThrown sees the key as present.
     */
    private static final Integer dummyIntVal = new Integer(1);
    
    /**
     * Per-thread gate for pojoMethodBegin: only the value Boolean.FALSE lets it record, while null
     * or TRUE make it return false. It is reset to null when no request is tracked on the thread,
     * so later POJO calls on that thread skip at once until it is set to FALSE again.
     */
    public static ThreadLocal<Boolean> pojoBlockLocal=new ThreadLocal<Boolean>();
    /**
     * Same gate for the three SQL execute Begin hooks (jtdsStatmentMethodBegin,
     * jtdsCallableOrPreparedStatmentMethodBegin, sqlStatmentMethodBegin), with the same reset to
     * null when no request identifier exists.
     */
    public static ThreadLocal<Boolean> sqlBlockLocal=new ThreadLocal<Boolean>();
    
    /**
     * Request properties for a new entry-point event. When the thread already has a
     * RequestIdentifier, it returns an empty map and does not read the request; otherwise it
     * returns what TraceUtils.requestDetails gives, and callers check that for null before use.
     */
    private static HashMap getRequestMap(Object requestObj) {
        HashMap reqPropsMap=new HashMap();
        RequestIdentifier reqId=MethodEventProcessor.getRequestIdentifier();
        if (reqId==null) {
            reqPropsMap=TraceUtils.requestDetails(requestObj);
        }
        return reqPropsMap;
    }
    
    /**
     * The JDBC URL from the statement's connection metadata, or "-" when the object is not a
     * Statement or the lookup fails (logged only when debug is on). From Java 9 on, classes on the
     * bootstrap path cannot see java.sql, so its types are reached through the statement's own class
     * loader.
     */
    private static String getJdbcUrl(Object stmtObj, String hookName) {
        String jdbcUrl = "-";
        try {
            // A null stmtObj throws NullPointerException here, and the catch below turns it into
            // the "-" result. Class.forName with initialize=false only looks the types up, without
            // running their static initialisers.
            ClassLoader loader = stmtObj.getClass().getClassLoader();
            Class statementClass = Class.forName("java.sql.Statement", false, loader);
            // Any object that is not a java.sql.Statement in that loader keeps "-" without a
            // connection being touched.
            if (statementClass.isInstance(stmtObj)) {
                Object conObj = statementClass.getMethod("getConnection").invoke(stmtObj);
                Object dbMetaData = Class.forName("java.sql.Connection", false, loader).getMethod("getMetaData").invoke(conObj);
                jdbcUrl = (String) Class.forName("java.sql.DatabaseMetaData", false, loader).getMethod("getURL").invoke(dbMetaData);
            }
        } catch (Exception e) {
            if (PropsManager.jtmDebugEnabled) {
                JTMLog.debugLogger.error("EXCEPTION - [" + hookName + "]", e);
            }
        }
        return jdbcUrl;
    }

    /**
     * Opens a FILTER event for a filter call. If the request details carry a "MATCH" entry, it is
     * taken out of the map and passed separately as the list of matched URL patterns, so it is not
     * reported as an ordinary request property. Example: className "shop/web/AuthFilter" with
     * methodName "doFilter" gives the key "shop.web.AuthFilter.doFilter(" + getParamNames(desc) +
     * ")".
     */
    public static void doFilterMethodBegin(Object servletReqObj,String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent ) { return; }
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        Map reqPropsMap=getRequestMap(servletReqObj);
        List urlPatternsMatched=null;
        if(reqPropsMap != null && reqPropsMap.containsKey("MATCH")){
            urlPatternsMatched=(List)reqPropsMap.remove("MATCH");
        }
        // Internal class names use '/' as the package separator; replacing it gives the dotted
        // name, so "shop/web/AuthFilter" becomes "shop.web.AuthFilter".
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        // The timestamp is taken after the request details are read, so the time spent reading
        // them is not counted in this event.
        MethodEventProcessor.eventStarted(reqPropsMap,"FILTER",methKeySB.toString(),JTMUtils.getTimeStamp(),urlPatternsMatched);
        methKeySB=null;
    }
    
    /**
     * Closes the event opened by doFilterMethodBegin. No key is passed, so eventEnded acts on
     * whatever event MethodEventProcessor has open, and each Begin must stay paired with its End.
     * The first argument is true here and in the Struts, servlet and JSP End hooks and false in
     * all the others. The second argument is true only when code is ATHROW.
     */
    public static void doFilterMethodEnd(String className, String methodName, String desc,int code) {
        if (!PropsManager.TalkingToAgent ) { return; }
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(true,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(true,false,JTMUtils.getTimeStamp());
        }
    }

    /**
     * Same steps as doFilterMethodBegin, reported under the STRUTS category.
     */
    public static void structsDoMethodBegin(Object requestObj,String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent ) { return; }
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        Map reqPropsMap=getRequestMap(requestObj);
        List urlPatternsMatched=null;
        if(reqPropsMap != null && reqPropsMap.containsKey("MATCH")){
            urlPatternsMatched=(List)reqPropsMap.remove("MATCH");
        }
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        MethodEventProcessor.eventStarted(reqPropsMap,"STRUTS",methKeySB.toString(),JTMUtils.getTimeStamp(),urlPatternsMatched);
        methKeySB=null;
    }
    
    /**
     * Pairs with structsDoMethodBegin; same arguments to eventEnded as doFilterMethodEnd.
     */
    public static void structsDoMethodEnd(String className, String methodName, String desc,int code) {
        if (!PropsManager.TalkingToAgent ) { return; }
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(true,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(true,false,JTMUtils.getTimeStamp());
        }
    }
    
    /**
     * Same steps as doFilterMethodBegin, reported under the HTTPSERVLET category.
     */
    public static void httpServletDoMethodBegin(Object requestObj,String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent ) { return; }
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        Map reqPropsMap=getRequestMap(requestObj);
        List urlPatternsMatched=null;
        if(reqPropsMap != null && reqPropsMap.containsKey("MATCH")){
            urlPatternsMatched=(List)reqPropsMap.remove("MATCH");
        }
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        MethodEventProcessor.eventStarted(reqPropsMap,"HTTPSERVLET",methKeySB.toString(),JTMUtils.getTimeStamp(),urlPatternsMatched);
        methKeySB=null;
    }
    
    public static void httpServletDoMethodEnd(String className, String methodName, String desc,int code) {
        if (!PropsManager.TalkingToAgent ) { return; }
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(true,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(true,false,JTMUtils.getTimeStamp());
        }
    }
    
    
    /**
     * Opens an EMAIL event with no properties and no URL patterns; transportObj is not read.
     */
    public static void mailMethodBegin(Object transportObj,String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent ) { return; }
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        MethodEventProcessor.eventStarted(null,"EMAIL",methKeySB.toString(),JTMUtils.getTimeStamp(),null);
        methKeySB=null;
    }
    
    /**
     * Unlike the request-entry End hooks, this passes false as the first argument of eventEnded.
     */
    public static void mailMethodEnd(String className, String methodName, String desc,int code) {
        if (!PropsManager.TalkingToAgent ) { return; }
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(false,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(false,false,JTMUtils.getTimeStamp());
        }
    }
    
    /**
     * Records the start of a POJO method inside the current request only, through
     * reqId.onMethodStart rather than eventStarted. With no RequestIdentifier, it resets
     * pojoBlockLocal to null and returns false. The returned boolean must be passed to
     * pojoMethodEnd as beginFlag, so an end is reported only for a start that happened.
     */
    public static boolean pojoMethodBegin(String className, String methodName, String desc) {
        
        if (!PropsManager.TalkingToAgent ) { return false; }
        
        Boolean flag=pojoBlockLocal.get();
        // flag==false unboxes the Boolean; the null check before it keeps a thread that has no
        // value from throwing NullPointerException.
        if(flag!=null && flag==false){
        RequestIdentifier reqId=MethodEventProcessor.getRequestIdentifier();
        if (reqId!=null) {
            StringBuffer methKeySB=new StringBuffer();
            String paramNames=TraceUtils.getParamNames(desc);
            String dotClassName=className.replace("/",".");
            methKeySB.append(dotClassName);
            methKeySB.append(".");
            methKeySB.append(methodName);
            methKeySB.append("(");
            methKeySB.append(paramNames);
            methKeySB.append(")");
            String methodSignature=methKeySB.toString();
            reqId.onMethodStart(methodSignature,JTMUtils.getTimeStamp(),null,"POJO",null,false);
            methKeySB=null;
            return true;
        }
        else{
            // Clearing the gate makes later calls on this thread return false at the flag check,
            // without looking up the request identifier.
            pojoBlockLocal.set(null);
            return false;
        }
    }
        else{
        	return false;
        }
    }

    
    /**
     * Acts only when beginFlag is true and does not check TalkingToAgent, so a start recorded
     * before reporting was switched off still gets its end. A throw exit goes to eventEnded with
     * thrown set to true, and a normal exit goes to pojoEventEnded.
     */
    public static void pojoMethodEnd(String className, String methodName, String desc,boolean beginFlag,int code) {
        if(beginFlag)
        if (code==Opcodes.ATHROW) {
                MethodEventProcessor.eventEnded(false,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.pojoEventEnded(false,false,JTMUtils.getTimeStamp());
        } 
    }
    
    /**
     * Same steps as doFilterMethodBegin, reported under the JSP category.
     */
    public static void jspServiceMethodBegin(Object requestObj,String className, String methodName, String desc) {
    	if (!PropsManager.TalkingToAgent ) { return; }
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        Map reqPropsMap=getRequestMap(requestObj);
        List urlPatternsMatched=null;
        if(reqPropsMap != null && reqPropsMap.containsKey("MATCH")){
            urlPatternsMatched=(List)reqPropsMap.remove("MATCH");
        }
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        MethodEventProcessor.eventStarted(reqPropsMap,"JSP",methKeySB.toString(),JTMUtils.getTimeStamp(),urlPatternsMatched);
        methKeySB=null;
    }

    
    public static void jspServiceMethodEnd(String className, String methodName, String desc,int code) {
        if (!PropsManager.TalkingToAgent ) { return; }
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(true,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(true,false,JTMUtils.getTimeStamp());
        }
    }
    
    
    /**
     * Opens a JDBC event with no properties; jdbcPrepareCallPreparedStatmentMethodBegin,
     * jdbcCommitCloseRollbackMethodBegin and the tail of jdbcStatmentMethodBegin build the same
     * event.
     */
    public static void jdbcConnectionMethodBegin(String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent ) { return; }
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        MethodEventProcessor.eventStarted(null,"JDBC",methKeySB.toString(),JTMUtils.getTimeStamp(),null);
        methKeySB=null;
    }
    
    public static void jdbcConnectionMethodEnd(String className, String methodName, String desc,int code) {
        if (!PropsManager.TalkingToAgent ) { return; }
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(false,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(false,false,JTMUtils.getTimeStamp());
        }
    }
    

    public static void jdbcPrepareCallPreparedStatmentMethodBegin(String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent ) { return; }
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        MethodEventProcessor.eventStarted(null,"JDBC",methKeySB.toString(),JTMUtils.getTimeStamp(),null);
        methKeySB=null;
    }
    
    /**
     * Runs when a prepare method returns, with the returned statement and its SQL argument. The
     * table entry is written before the event is closed and whatever the exit code is, and a later
     * prepare that returns the same object replaces its SQL.
     */
    public static void jdbcPrepareCallPreparedStatmentMethodEnd(Object callOrPrepareStmtObj,String sqlQueryString,String className, String methodName, String desc,int code) {
        if (!PropsManager.TalkingToAgent ) { return; }
        // The statement and its SQL are stored after prepare returns, so the later execute hook
        // can look the SQL up. A null query is stored as "-", and a null statement object is
        // skipped.
        if(callOrPrepareStmtObj!=null)
        {
            if(sqlQueryString!=null)
                statmentTable.put(callOrPrepareStmtObj,sqlQueryString);
            else
                statmentTable.put(callOrPrepareStmtObj,"-");
        }
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(false,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(false,false,JTMUtils.getTimeStamp());
        }
    }
    
    
    public static void jdbcCommitCloseRollbackMethodBegin(String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent ) { return; }
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        MethodEventProcessor.eventStarted(null,"JDBC",methKeySB.toString(),JTMUtils.getTimeStamp(),null);
        methKeySB=null;
    }
    
    public static void jdbcCommitCloseRollbackMethodEnd(String className, String methodName, String desc,int code) {
        if (!PropsManager.TalkingToAgent ) { return; }
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(false,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(false,false,JTMUtils.getTimeStamp());
        }
    }
    
    /**
     * Drops the statement's SQL from statmentTable when the call is close with descriptor ()V.
     * This happens before the TalkingToAgent check, so entries are released even while reporting
     * is off. Any other method, including a close with another descriptor, leaves the table alone,
     * and the method then opens a JDBC event like the other connection hooks.
     */
    public static void jdbcStatmentMethodBegin(Object stmtObj, String className, String methodName, String desc) {
        if(stmtObj!=null && methodName.equals("close") && desc.equals("()V"))
        {
        if(statmentTable!=null && statmentTable.size()>0)
            statmentTable.remove(stmtObj);
        }
    	
        if (!PropsManager.TalkingToAgent ) { return; }
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        MethodEventProcessor.eventStarted(null,"JDBC",methKeySB.toString(),JTMUtils.getTimeStamp(),null);
        methKeySB=null;
    }
    
    public static void jdbcStatmentMethodEnd(String className, String methodName, String desc,int code) {
        if (!PropsManager.TalkingToAgent ) { return; }
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(false,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(false,false,JTMUtils.getTimeStamp());
        }
    }
    
    /**
     * Opens an SQL event for a statement executed with its SQL text passed in directly, gated by
     * sqlBlockLocal as pojoMethodBegin is by pojoBlockLocal. The event carries two properties:
     * sqlStmt, the query after JTMUtils.prepQryForUI, and jdbcUrl, from getJdbcUrl. A true result
     * must come back to jtdsStatmentMethodEnd as beginFlag.
     */
    public static boolean jtdsStatmentMethodBegin(Object stmtObj, String sqlQryString, String className, String methodName, String desc) {
    	 
    	if (!PropsManager.TalkingToAgent ) { return false; }
        
    	Boolean flag=sqlBlockLocal.get();
        if(flag!=null && flag==false){
        	String jdbcUrl = getJdbcUrl(stmtObj, "jtdsStatmentMethodBegin");
    		RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
            
            if(requestIdentifier!=null){
            StringBuffer methKeySB=new StringBuffer();
            String paramNames=TraceUtils.getParamNames(desc);
            String dotClassName=className.replace("/",".");
            methKeySB.append(dotClassName);
            methKeySB.append(".");
            methKeySB.append(methodName);
            methKeySB.append("(");
            methKeySB.append(paramNames);
            methKeySB.append(")");
            // A null query becomes "-" before it reaches JTMUtils.prepQryForUI, the same
            // placeholder the prepare hook stores for a missing query.
            if(sqlQryString==null)
                {
            	sqlQryString="-";  	
                }
            Map props = new HashMap();
            props.put("sqlStmt", JTMUtils.prepQryForUI(sqlQryString));
    		props.put("jdbcUrl", jdbcUrl);
    	    long timeStamp = JTMUtils.getTimeStamp();
    	    MethodEventProcessor.eventStarted(props,"SQL",methKeySB.toString(),timeStamp,null);
            methKeySB=null;
            return true;
            }
            else{
            sqlBlockLocal.set(null);
            return false;
            }
        }
           else{
        	return false;
        }
    }
    
    public static void jtdsStatmentMethodEnd(String className, String methodName, String desc, boolean beginFlag, int code) {    	
        // When beginFlag is true, the event is closed even if TalkingToAgent has turned false
        // since the Begin, so every SQL event that was started gets an end; when beginFlag is
        // false, nothing is done.
        if (!PropsManager.TalkingToAgent && !beginFlag) { return; }
        if(beginFlag)
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(false, true, JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(false, false, JTMUtils.getTimeStamp());
        }
        
    }

/**
 * Opens an SQL event for executing a prepared or callable statement. The SQL is not an argument
 * here, so it comes from statmentTable, which jdbcPrepareCallPreparedStatmentMethodEnd fills.
 * Example: a prepare with "select * from t where id=?" stores that string against the returned
 * statement, and this hook later reports it as sqlStmt for each execution of that statement.
 */
public static boolean jtdsCallableOrPreparedStatmentMethodBegin(Object callOrPrepareStmtObj, String className, String methodName, String desc) {

	if (!PropsManager.TalkingToAgent) { return false; }
	Boolean flag=sqlBlockLocal.get();
	if(flag!=null && flag==false){
		RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
	    if(requestIdentifier!=null){
	        String jdbcUrl = getJdbcUrl(callOrPrepareStmtObj, "jtdsCallableOrPreparedStatmentMethodBegin");
	        StringBuffer methKeySB = new StringBuffer();
	        String paramNames = TraceUtils.getParamNames(desc);
	        String dotClassName = className.replace("/", ".");
	        methKeySB.append(dotClassName);
	        methKeySB.append(".");
	        methKeySB.append(methodName);
	        methKeySB.append("(");
	        methKeySB.append(paramNames);
	        methKeySB.append(")");
	        String sqlQueryString="-";
	        // A statement never seen by the prepare hook keeps "-" as its SQL.
	        if(callOrPrepareStmtObj != null && statmentTable.containsKey(callOrPrepareStmtObj))
	        {
	            sqlQueryString=(String) statmentTable.get(callOrPrepareStmtObj);
	        }
	        Map props = new HashMap();
			props.put("sqlStmt", JTMUtils.prepQryForUI(sqlQueryString));
			props.put("jdbcUrl", jdbcUrl);
		    long timeStamp = JTMUtils.getTimeStamp();
		    MethodEventProcessor.eventStarted(props,"SQL",methKeySB.toString(),timeStamp,null);
	        methKeySB=null;
	        return true;
	    }
	    else{
	    sqlBlockLocal.set(null);
	    return false;
	    }	
    }
	else{
	return false;
    }
}

    /**
     * Same pairing rule as jtdsStatmentMethodEnd: it closes the event only when the Begin returned
     * true.
     */
    public static void jtdsCallableOrPreparedStatmentMethodEnd(String className, String methodName, String desc, boolean beginFlag,int code) {
    	if (!PropsManager.TalkingToAgent && !beginFlag) { return; }
        if(beginFlag)
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(false,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(false,false,JTMUtils.getTimeStamp());
        }
    }

  /**
   * Same steps as jtdsStatmentMethodBegin, with the query passed as queryString, except that the
   * JDBC URL is looked up only once a request identifier has been found.
   */
  public static boolean sqlStatmentMethodBegin(Object object, String queryString, String className, String methodName, String desc) {
        
	  if (!PropsManager.TalkingToAgent ) { return false; }
      Boolean flag=sqlBlockLocal.get();
      if(flag!=null && flag==false){
    	  RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
    	  
          if(requestIdentifier!=null){
        	
          String jdbcUrl = getJdbcUrl(object, "jtdsStatmentMethodBegin");
          StringBuffer methKeySB=new StringBuffer();
          String paramNames=TraceUtils.getParamNames(desc);
          String dotClassName=className.replace("/",".");
          methKeySB.append(dotClassName);
          methKeySB.append(".");
          methKeySB.append(methodName);
          methKeySB.append("(");
          methKeySB.append(paramNames);
          methKeySB.append(")");
          if(queryString==null)
              {
              queryString="-";  	
              }
          Map props = new HashMap();
          props.put("sqlStmt", JTMUtils.prepQryForUI(queryString));
  		props.put("jdbcUrl", jdbcUrl);
  	    long timeStamp = JTMUtils.getTimeStamp();
  	    MethodEventProcessor.eventStarted(props,"SQL",methKeySB.toString(),timeStamp,null);
          methKeySB=null;
          return true;
          }
          else{
          sqlBlockLocal.set(null);
          return false;
          }
      }
        else{
      	return false;
      	}
  }

    /**
     * object and queryString are not read; the pairing rule is the same as in
     * jtdsStatmentMethodEnd.
     */
    public static void sqlStatmentMethodEnd(Object object, String queryString, String className, String methodName, String desc,boolean beginFlag,int code) {
        if (!PropsManager.TalkingToAgent && !beginFlag) { return; }
        if(beginFlag)
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(false,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(false,false,JTMUtils.getTimeStamp());
        }
        
    }
    
    /**
     * Opens a WEBSERVICE event whose properties come from TraceUtils.getSOAPCallInfo on the
     * message and endpoint objects, gathered before the key is built.
     */
    public static final void soapWebServiceMethodBegin(Object soapMsgObject, Object urlObject,String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent ) { return; }
        Map props=TraceUtils.getSOAPCallInfo(soapMsgObject,urlObject);
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        MethodEventProcessor.eventStarted(props,"WEBSERVICE",methKeySB.toString(),JTMUtils.getTimeStamp(),null);
        methKeySB=null;
    }
    
    public static final void soapWebServiceMethodEnd(String className, String methodName, String desc,int code) {
        if (!PropsManager.TalkingToAgent ) { return; }
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(false,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(false,false,JTMUtils.getTimeStamp());
        }
    }
    
    /**
     * Like soapWebServiceMethodBegin, with properties from TraceUtils.getAxisCallInfo on the given
     * object.
     */
    public static final void axisWebServiceMethodBegin(Object object,String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent ) { return; }
        Map props=TraceUtils.getAxisCallInfo(object);
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        MethodEventProcessor.eventStarted(props,"WEBSERVICE",methKeySB.toString(),JTMUtils.getTimeStamp(),null);
        methKeySB=null;
    }
    
    public static final void axisWebServiceMethodEnd(String className, String methodName, String desc,int code) {
        if (!PropsManager.TalkingToAgent ) { return; }
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(false,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(false,false,JTMUtils.getTimeStamp());
        }
    }
    
    /**
     * Opens an HTTP event with properties from TraceUtils.getHttpCallInfo on the connection
     * object.
     */
    public static final void httpUrlConnMethodBegin(Object httpUrlConnObj,String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent ) { return; }
        Map props=TraceUtils.getHttpCallInfo(httpUrlConnObj);
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        MethodEventProcessor.eventStarted(props,"HTTP",methKeySB.toString(),JTMUtils.getTimeStamp(),null);
        methKeySB=null;
    }
    
    public static final void httpUrlConnMethodEnd(String className, String methodName, String desc,int code) {
        if (!PropsManager.TalkingToAgent ) { return; }
        if (code==Opcodes.ATHROW) {
            MethodEventProcessor.eventEnded(false,true,JTMUtils.getTimeStamp());
        } else {
            MethodEventProcessor.eventEnded(false,false,JTMUtils.getTimeStamp());
        }
    }
    

    /**
     * Notes a Throwable the first time a POJO hook sees it and stores the MethodInfo current on
     * the thread. Non-Throwable objects, repeats and threads without a RequestIdentifier are
     * ignored. The stored MethodInfo is also marked with setDontRemove(true), and
     * recordEntryPointException later reads it back to report the exception at that method.
     */
    public static void recordPOJOException(Object pojoExceptionObject, String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent ) { return; }
        boolean isException=pojoExceptionObject instanceof Throwable;
        if (isException) {
            Throwable pojoExpObject=(Throwable)pojoExceptionObject;
            // Only the first sighting counts: when later POJO hooks see the same Throwable, they
            // find it registered and leave the first MethodInfo in place.
            if (isFirstPOJOThrown(pojoExpObject)) {
                RequestIdentifier requestIdentifier=MethodEventProcessor.getRequestIdentifier();
                if (requestIdentifier!=null) {
                    MethodInfo currentMInfo=requestIdentifier.getCurrentMinfo();
                    registerPOJOException(pojoExpObject, currentMInfo);
                    currentMInfo.setDontRemove(true);    
                    
                }
            }
        }
    }
    
    /**
     * Reports a Throwable that leaves an entry point, once per Throwable, only inside a tracked
     * request and only when its class name is not on the ignore list. If the Throwable or its
     * cause was registered by recordPOJOException, that MethodInfo becomes an EXCEPTION node with
     * a partial stack trace, attached below the current MethodInfo. Otherwise a new zero-length
     * EXCEPTION event is recorded at this hook.
     */
    public static void recordEntryPointException(Object entryPointExceptionObject, String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent) { return; }
        RequestIdentifier requestIdentifier=MethodEventProcessor.getRequestIdentifier();
        if (requestIdentifier==null) { return; }
        boolean isException=entryPointExceptionObject instanceof Throwable;
        if (PropsManager.isExceptionMatchedIgnoreExceptionList(entryPointExceptionObject.getClass().getName())) { return; }
        if (isException) {
            Throwable entryPointExpObject=(Throwable)entryPointExceptionObject;
            if (isFirstEntryAndSqlThrown(entryPointExpObject)) {
                MethodInfo exceptionMethodInfo=null;
                Throwable causeObj=entryPointExpObject.getCause();
                // The cause is used as the lookup key only when there is one and the Throwable
                // itself was not registered as a POJO exception. Example: for a wrapper exception
                // around a POJO-thrown IllegalStateException, the lookup uses the
                // IllegalStateException; if the wrapper itself was registered, the wrapper is
                // looked up.
                if (causeObj==null || !isFirstPOJOThrown(entryPointExpObject))
                    causeObj=entryPointExpObject; 
                
                // reuse the method info recorded when the exception, or else its cause, was
                // thrown from a POJO method
                synchronized (RootTracer.class) {
                    exceptionMethodInfo=(MethodInfo)trackerMapForPOJOException.get(causeObj);
                }
                Map exceptionProperties=new HashMap();
                if (exceptionMethodInfo!=null) {
                    exceptionProperties.put("EXCEPTION", TraceUtils.partialSTEs2Str(causeObj,PropsManager.getMaxExceptionLineCount()));
                    // The stored MethodInfo is reused in place: its type and properties are
                    // overwritten, so the reported node is the POJO method where the throw was
                    // first seen, now labelled EXCEPTION.
                    exceptionMethodInfo.setType("EXCEPTION");
                    exceptionMethodInfo.setProperties(exceptionProperties);
                    double exeTime= exceptionMethodInfo.getExecutionTime();
                    MethodInfo currentMInfo = requestIdentifier.getCurrentMinfo();
                    // an inner entry point that the same Throwable passed through may have added it
                    if (exeTime<=UPDManager.getMethExecCutOff() && !isInTree(currentMInfo, exceptionMethodInfo)) { 
						currentMInfo.getChildMinfos().add(exceptionMethodInfo);
                    }
                } else { 
                    // This path registers the Throwable in trackerMapforEntryandSQLException, so
                    // later entry-point or SQL hooks skip it. The POJO branch above does not
                    // register it, which is why that branch checks isInTree before adding the
                    // node.
                    recordEntryandSqlException(entryPointExpObject, className, methodName, desc);
                }
            }
        }
        
    }

    // whether node is methodInfo itself or stands anywhere below it
    private static boolean isInTree(MethodInfo methodInfo, MethodInfo node) {
        // Depth-first search over getChildMinfos that compares by reference, so the cost grows
        // with the size of the subtree and the recursion depth with its height.
        if (methodInfo==node) { return true; }
        List children=methodInfo.getChildMinfos();
        for (int i=0; i<children.size(); i++) {
            if (isInTree((MethodInfo)children.get(i), node)) { return true; }
        }
        return false;
    }

    /**
     * Reports a Throwable from an SQL hook once, as a zero-length EXCEPTION event, unless its
     * class is on the ignore list. Unlike recordEntryPointException, it neither checks for a
     * RequestIdentifier nor looks for a POJO record.
     */
    public static void recordSQLException(Object sqlExceptionObject, String className, String methodName, String desc) {
        if (!PropsManager.TalkingToAgent) { return; }
        boolean isExceptionObj=sqlExceptionObject instanceof Throwable;
        if (PropsManager.isExceptionMatchedIgnoreExceptionList(sqlExceptionObject.getClass().getName())) { return; }
        if (isExceptionObj) {
            Throwable sqlExpObject=(Throwable) sqlExceptionObject;
            if (isFirstEntryAndSqlThrown(sqlExpObject)) {
                recordEntryandSqlException(sqlExpObject, className, methodName, desc);
            }
        }
    }
    
    /**
     * Registers the Throwable first, so any hook reached while it is being recorded sees it as
     * already handled. It then emits an EXCEPTION event whose start and end share one timestamp,
     * giving it zero duration. The stack text is limited by
     * PropsManager.getMaxExceptionLineCount(), and the end is reported as a normal exit, not a
     * throw.
     */
    private static void recordEntryandSqlException(Throwable entryAndSqlException,
                                                   String className,
                                                   String methodName, 
                                                   String desc) {
        
        registerEntryAndSqlException(entryAndSqlException); 
        StringBuffer methKeySB=new StringBuffer();
        String paramNames=TraceUtils.getParamNames(desc);
        String dotClassName=className.replace("/",".");
        methKeySB.append(dotClassName);
        methKeySB.append(".");
        methKeySB.append(methodName);
        methKeySB.append("(");
        methKeySB.append(paramNames);
        methKeySB.append(")");
        
        Map excpnProps=new HashMap();
        excpnProps.put("EXCEPTION", TraceUtils.partialSTEs2Str(entryAndSqlException,PropsManager.getMaxExceptionLineCount()));
        long startTime=JTMUtils.getTimeStamp();
        MethodEventProcessor.eventStarted(excpnProps,"EXCEPTION",methKeySB.toString(),startTime,null);
        MethodEventProcessor.eventEnded(false,false,startTime);
        methKeySB=null;
    }
    

    
    
    /**
     * True when t has no entry in trackerMapForPOJOException. The lookup uses the key's equals and
     * hashCode, which Throwable does not override, so each exception object counts separately.
     */
    static synchronized boolean isFirstPOJOThrown(Object t) {
        if (trackerMapForPOJOException.get(t) == null)
            return true;
        return false;
    }

    /**
     * Stores or replaces the MethodInfo for t. The key is held weakly, so the entry goes away once
     * t is no longer reachable.
     */
    static synchronized void registerPOJOException(Object t,MethodInfo exceptionMethodInfo) {
        trackerMapForPOJOException.put(t, exceptionMethodInfo);
    }
    
    /**
     * True when t has not yet been passed to registerEntryAndSqlException.
     */
    static synchronized boolean isFirstEntryAndSqlThrown(Object t) {
        if (trackerMapforEntryandSQLException.get(t) == null)
            return true;
        return false;
    }
    
    /**
     * Marks t as recorded; only the presence of the key is ever read, never the value.
     */
    static synchronized void registerEntryAndSqlException(Object t) {
        trackerMapforEntryandSQLException.put(t,dummyIntVal);
    }
}
