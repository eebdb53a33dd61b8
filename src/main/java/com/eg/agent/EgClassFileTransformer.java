/*
 * Rewrites class bytecode as classes load, choosing one instrumenting visitor per class from its
 * name, its superclass chain and its interfaces. The first constructor registers the transformer
 * and fills the shared static filter lists from exclude.props through prepareExcludeList. When
 * retransformation is supported, it also starts a lazy thread and retransforms HttpURLConnection
 * classes that were already loaded. For each class, transform applies the exclude, include and
 * lazy filters, gathers super names and interfaces through getSuperClassNames and
 * getAllInterFaces, maps them to a call type with findCallType, and runs the matching visitor. The
 * list parsers turn pipe-separated property values with wildcards into prefixes, suffixes or exact
 * names for the filter methods to match.
 */
package com.eg.agent;

import com.eg.agent.visitor.EgGenericServletClassVisitor;
import com.eg.agent.visitor.EgHTTPClassVisitor;
import com.eg.agent.visitor.EgJSPClassVisitor;
import com.eg.agent.visitor.EgMAILClassVisitor;
import com.eg.agent.visitor.EgMySQLClassVisitor;
import com.eg.agent.visitor.EgOtherClassVisitor;
import com.eg.agent.visitor.EgPojoClassVisitor;
import com.eg.agent.visitor.EgSQLClassVisitor;
import com.eg.agent.visitor.EgServletClassVisitor;
import com.eg.agent.visitor.EgStrutsClassVisitor;
import com.eg.agent.visitor.EgStrutsTwoClassVisitor;
import com.eg.agent.visitor.EgWebServiceClassVisitor;
import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds the JDK mode and the filter switch per instance, while every filter list is static and so
 * shared by all instances; prepareExcludeList assigns each list a new object rather than editing
 * it in place.
 */
public class EgClassFileTransformer implements ClassFileTransformer {
    /**
     * When false, transform skips every exclude, pattern and lazy check, so each class goes
     * straight on to classification.
     */
    private boolean checkExcludeFlag = false;
    /**
     * Set only on the first constructor's non-JDK6 branch; in that mode transform leaves every
     * class from the bootstrap loader unchanged except the two HttpURLConnection classes.
     */
    private boolean isJDK5 = false;
    /**
     * Exact internal class names such as com/app/Foo, matched with contains by isExcludedClass.
     */
    public static ArrayList<String> excludeClassList = new ArrayList<String>();
    public static ArrayList<String> excludePackageList = new ArrayList<String>();
    public static ArrayList<String> excludePojoList = new ArrayList<String>();
    public static ArrayList<String> excludePatternList = new ArrayList<String>();
    /**
     * Exact names, prefixes ('com/app/'), suffixes ('/Foo') and fragments ('/util/') from
     * lazy.retransform.packages; matching classes are left unchanged at load time, and the list is
     * handed to LazyInstrumentationThread.
     */
    public static ArrayList<String> LazyList = new ArrayList<String>();
    /**
     * Prefixes that override the exclude class, package and pattern rules; isLazyList does not
     * consult them, so they do not override the lazy list.
     */
    public static ArrayList<String> includePackageList = new ArrayList<String>();
    /**
     * Exact names that override the same three exclude rules as the include packages.
     */
    public static ArrayList<String> includeClassList = new ArrayList<String>();

    /**
     * Registers this transformer, loads the filter lists and retransforms HttpURLConnection
     * classes loaded before registration. isJDK6 selects the addTransformer overload that can ask
     * for retransformation; checkExcludeFlag turns the filter rules on in transform.
     */
    public EgClassFileTransformer(Instrumentation instrumentation, boolean isJDK6, boolean checkExcludeFlag) {
        boolean isRetransformClassesSupported = false;
        if (isJDK6) {
            isRetransformClassesSupported = instrumentation.isRetransformClassesSupported();
            // The transformer is marked retransform-capable only when the JVM supports it, which
            // is also the condition for the retransform block below.
            instrumentation.addTransformer(this, isRetransformClassesSupported);
        } else {
            // The one-argument overload registers a transformer that cannot be retransformed, so
            // the retransform block below is skipped, and transform filters bootstrap classes
            // itself.
            isJDK5 = true;
            instrumentation.addTransformer(this);
        }
        this.checkExcludeFlag = checkExcludeFlag;
        if (PropsManager.jtmDebugEnabled == true) {
            JTMLog.debugLogger.info("JTM Home :" + PropsManager.EG_JTM_HOME);
            JTMLog.debugLogger.info("JTM-Debug is enabled and can be viewed " + PropsManager.EG_JTM_HOME
                    + "/log/JTMDebug.log");
        }
        // Must run before the LazyList check below, because the static lists hold nothing loaded
        // from exclude.props until this call; it also sets the POJO tracking switch that transform
        // reads.
        prepareExcludeList();
        if (isRetransformClassesSupported) {
            // The thread starts only when lazy entries exist; isLazyList makes transform leave
            // those classes alone at load time.
            if (LazyList != null && LazyList.size() > 0) {
                LazyInstrumentationThread lazyThread = new LazyInstrumentationThread(instrumentation, isRetransformClassesSupported, LazyList);
                lazyThread.start();
            }
            
            /*
             * HttpURLConnection and sun.net.www.protocol.http.HttpURLConnection may already be loaded,
             * so they are retransformed here to get them instrumented as well.
             */
            Class[] classes = instrumentation.getAllLoadedClasses();
            ArrayList<Class<?>> classList = new ArrayList<Class<?>>();
            JTMLog.debugLogger.info("Retransforming HttpURLConnection (or) sun HttpURLConnection");
            
            // Names are compared in dotted binary form because Class.getName uses dots, unlike the
            // slash form that transform receives; isModifiableClass drops classes the JVM refuses
            // to retransform.
            for (int i = 0; i < classes.length; i++) {
                if (instrumentation.isModifiableClass(classes[i]) &&
                        (classes[i].getName().equals("java.net.HttpURLConnection") || 
                         classes[i].getName().equals("sun.net.www.protocol.http.HttpURLConnection"))) {
                    classList.add(classes[i]);
                }
            }
            
            int size = classList.size();
            if (size > 0) {
                    // retransformClasses takes an array, so the matches are copied over; each
                    // retransformed class passes through transform again, this time with
                    // classBeingRedefined set.
                    Class[] workaround = new Class[size];
                    try {
                        for (int i = 0; i < classList.size(); i++) {
                            workaround[i] = classList.get(i);
                        }
                        // An UnmodifiableClassException leaves those classes as they were, and
                        // construction carries on.
                        instrumentation.retransformClasses(workaround);
                    } catch (UnmodifiableClassException e) {
                    }
            }
        }
    }

    /**
     * Sets only the filter switch: it neither registers with Instrumentation nor loads the lists,
     * so transform uses whatever the static lists already hold and treats the JVM as non-JDK5.
     */
    public EgClassFileTransformer(boolean checkExcludeFlag) {
        this.checkExcludeFlag = checkExcludeFlag;
    }

    /**
     * Returns the rewritten bytes, or the original buffer when the class is filtered out, is a
     * java/ class other than HttpURLConnection, or cannot be parsed. Returning null after a
     * visitor failure tells the JVM to keep the class unchanged. className arrives in internal
     * form with '/' separators, which every list and name comparison here relies on.
     */
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
        // A null loader means the bootstrap loader; in JDK5 mode such classes pass through
        // untouched, apart from the two HttpURLConnection classes.
        if (isJDK5 && loader == null && !className.equals("java/net/HttpURLConnection") &&
                !className.equals("sun/net/www/protocol/http/HttpURLConnection")) {
            return classfileBuffer;
        }
        // Filter order is exact class, then package prefix, then pattern, then lazy list; the
        // first three honour the include overrides and the lazy list does not.
        if (checkExcludeFlag) {
            if (isExcludedClass(className)) {
                return classfileBuffer;
            } else if (!className.startsWith("sun/net/www/")) { /* Exception to excludePackage list */
                if (isExcludedPackage(className)) {
                    return classfileBuffer;
                }

            }
            if (isExcludedPattern(className)) {
                return classfileBuffer;
            }
            if (isLazyList(className)) {
                return classfileBuffer;
            }
        }
        ClassReader classReader = null;
        boolean httpCallFlag = false;
        // Of the java/ classes only java/net/HttpURLConnection is instrumented; every other one is
        // returned as is, whether or not filtering is on.
        if (className.startsWith("java/")) {
            if (className.equals("java/net/HttpURLConnection")) {
                httpCallFlag = true;
            } else {
                return classfileBuffer;
            }
        }
        // A class file the reader cannot parse is returned unchanged instead of failing the class
        // load.
        if (httpCallFlag == true) {
            try {
                classReader = new ClassReader(classfileBuffer);
            } catch (Exception e) {
                return classfileBuffer;
            }
        } else {
            try {
                classReader = new ClassReader(classfileBuffer);
            } catch (Exception exp) {
                return classfileBuffer;
            }
        }
        String superClassName = classReader.getSuperName();
        boolean hasInterfaces = false;
        String[] interfaces = classReader.getInterfaces();
        // Classes that declare at least one interface never take the POJO path.
        if (interfaces != null && interfaces.length > 0) {
            hasInterfaces = true;
        }
        // thisList starts with the direct superclass, and getSuperClassNames appends its ancestors
        // nearest first, stopping before java/lang/Object. Example: Foo extends HttpServlet gives
        // [javax/servlet/http/HttpServlet, javax/servlet/GenericServlet].
        ArrayList thisList = new ArrayList();
        ArrayList superList = null;
        ArrayList allInterFaces = new ArrayList();
        String callType = "Others";
        thisList.add(superClassName);
        superList = getSuperClassNames(superClassName, thisList, loader);
        // POJO means a class with no declared interfaces whose only super entry is
        // java/lang/Object, that is, a class extending Object directly; such classes skip
        // interface collection and call-type lookup.
        if (!httpCallFlag && !hasInterfaces && superList != null && superList.size() == 1 &&
                superList.contains("java/lang/Object")) {
            callType = "POJO";
        } else {
            allInterFaces = getAllInterFaces(className, superList, loader);
            // If interface collection comes back empty although the class bytes declare
            // interfaces, the declared ones are used so that findCallType still sees them.
            if (allInterFaces != null && allInterFaces.size() == 0 && hasInterfaces) {
                for (int k = 0; k < interfaces.length; k++) {
                    allInterFaces.add(interfaces[k]);
                }
            }
        }
        // Only non-POJO classes are classified here; the result stays Others when no rule matches.
        if (callType.equals("Others")) {
            callType = findCallType(className, superList, allInterFaces);
        }
        if (PropsManager.jtmDebugEnabled == true) {
            JTMLog.debugLogger.info("[CLASS NAME] :" + className + " ==>" + " [SUPER CLASSES] :" + superList + " ==>" +
                    " [CALL TYPE] :" + callType + " [ALL-INTERFACES] :" + allInterFaces);
        }
        try {
            // COMPUTE_MAXS makes the writer recompute max stack and max locals after the visitors
            // insert code.
            ClassWriter classWriter = new ClassWriter(classReader, ClassWriter.COMPUTE_MAXS);
            if (callType.equals("POJO")) {
                // With POJO tracking off, the original buffer is returned even though the class
                // was classified as POJO.
                if (PropsManager.isPojoTrack()) {
                    ClassVisitor classVisitor = new EgPojoClassVisitor(classWriter, className);
                    // EXPAND_FRAMES hands the visitors uncompressed stack map frames.
                    classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                    classfileBuffer = classWriter.toByteArray();
                }
            } else if (callType.equals("HTTPSERVLET")) {
                ClassVisitor classVisitor = new EgServletClassVisitor(classWriter, className);
                classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                classfileBuffer = classWriter.toByteArray();
            } else if (callType.equals("GENERICSERVLET")) {
                ClassVisitor classVisitor = new EgGenericServletClassVisitor(classWriter, className);
                classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                classfileBuffer = classWriter.toByteArray();
            } else if (callType.equals("JSP")) {
                ClassVisitor classVisitor = new EgJSPClassVisitor(classWriter, className);
                classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                classfileBuffer = classWriter.toByteArray();
            } else if (callType.equals("HTTP")) {
                ClassVisitor classVisitor = new EgHTTPClassVisitor(classWriter, className);
                classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                classfileBuffer = classWriter.toByteArray();
            } else if (callType.equals("WEBSERVICE")) {
                ClassVisitor classVisitor = new EgWebServiceClassVisitor(classWriter, className);
                classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                classfileBuffer = classWriter.toByteArray();
            } else if (callType.equals("STRUTS")) {
                ClassVisitor classVisitor = new EgStrutsClassVisitor(classWriter, className);
                classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                classfileBuffer = classWriter.toByteArray();
            } else if (callType.equals("STRUTS2")) {
                ClassVisitor classVisitor = new EgStrutsTwoClassVisitor(classWriter, className);
                classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                classfileBuffer = classWriter.toByteArray();
            } else if (callType.equals("EMAIL")) {
                ClassVisitor classVisitor = new EgMAILClassVisitor(classWriter, className);
                classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                classfileBuffer = classWriter.toByteArray();
            } else if (callType.equals("Others")) {
                if (className.startsWith("net/sourceforge/jtds/jdbc/")) {
                    ClassVisitor classVisitor = new EgSQLClassVisitor(classWriter, className, superList, allInterFaces);
                    classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                    classfileBuffer = classWriter.toByteArray();
                } else if (className.startsWith("com/microsoft/sqlserver/jdbc/")) {
                    ClassVisitor classVisitor = new EgSQLClassVisitor(classWriter, className, superList, allInterFaces);
                    classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                    classfileBuffer = classWriter.toByteArray();
                } else if (className.startsWith("com/mysql/jdbc/")) {
                    ClassVisitor classVisitor = new EgMySQLClassVisitor(classWriter, className, superList, allInterFaces);
                    classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                    classfileBuffer = classWriter.toByteArray();
                } else if (className.startsWith("com/ibm/db2/jcc/")) {
                    ClassVisitor classVisitor = new EgSQLClassVisitor(classWriter, className, superList, allInterFaces);
                    classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                    classfileBuffer = classWriter.toByteArray();
                } else if (className.startsWith("oracle/jdbc/driver/")) {
                    ClassVisitor classVisitor = new EgSQLClassVisitor(classWriter, className, superList, allInterFaces);
                    classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                    classfileBuffer = classWriter.toByteArray();
                } else if (className.startsWith("org/postgresql/")) {
                    ClassVisitor classVisitor = new EgSQLClassVisitor(classWriter, className, superList, allInterFaces);
                    classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                    classfileBuffer = classWriter.toByteArray();
                } else if (className.startsWith("org/hsqldb/jdbc/")) {
                    ClassVisitor classVisitor = new EgSQLClassVisitor(classWriter, className, superList, allInterFaces);
                    classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                    classfileBuffer = classWriter.toByteArray();
                } else {
                    ClassVisitor classVisitor = new EgOtherClassVisitor(classWriter, className, superList, allInterFaces);
                    classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                    classfileBuffer = classWriter.toByteArray();
                }
            }
            return classfileBuffer;
        } catch (Exception exception) {
            if (PropsManager.jtmDebugEnabled) {
                JTMLog.debugLogger.error(exception.toString(), exception);
            }
            return null;
        }
    }

    /**
     * Decides the call type from the class's own name first, then from its superclass list in
     * order, returning at the first entry that matches a rule. Example:
     * [javax/servlet/http/HttpServlet, javax/servlet/GenericServlet] returns HTTPSERVLET at k = 0,
     * before the GenericServlet entry is ever checked.
     */
    private String findCallType(String ClassName, ArrayList superClassList, ArrayList interFaceList) {
        String callType = "Others";
        if (ClassName.equals("javax/mail/Transport")) {
            callType = "EMAIL";
            return callType;
        } else if (ClassName.equals("java/net/HttpURLConnection")) {
            callType = "HTTP";
            return callType;
        } else if (ClassName.equals("org/apache/struts/action/ActionServlet")) {
            callType = "STRUTS";
            return callType;
        } else if (ClassName.startsWith("org/apache/struts2/dispatcher/") &&
                (ClassName.equals("org/apache/struts2/dispatcher/FilterDispatcher") ||
                        ClassName.equals("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareAndExecuteFilter") ||
                        ClassName.equals("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareFilter") ||
                        ClassName.equals("org/apache/struts2/dispatcher/ng/filter/StrutsExecuteFilter"))) {
            callType = "STRUTS2";
            return callType;
        } else if (ClassName.equals("org/apache/struts2/dispatcher/ActionContextCleanUp")) {
            callType = "STRUTS2";
            return callType;
        } else if (ClassName.equals("org/apache/jasper/runtime/HttpJspBase") ||
                ClassName.equals("com/caucho/jsp/JavaPage") ||
                ClassName.equals("org/jboss/portal/core/servlet/jsp/PortalJsp") ||
                ClassName.equals("com/bea/portlet/jsp/PortletJspBase") ||
                ClassName.equals("com/ibm/ws/jsp/runtime/HttpJspBase") ||
                ClassName.equals("com/ibm/ws/webcontainer/jsp/runtime/HttpJspBase") ||
                ClassName.equals("weblogic/servlet/jsp/JspBase")) {
            callType = "JSP";
            return callType;
        } else if (superClassList != null) {
            int superListSize = superClassList.size();
            for (int k = 0; k < superListSize; k++) {
                String thisSuperClassName = (String) superClassList.get(k);
                // The interface test does not depend on k, so a class whose interfaces include
                // javax/xml/rpc/Call becomes WEBSERVICE on the first pass, ahead of every
                // superclass rule.
                if (thisSuperClassName.equals("javax/xml/soap/SOAPConnection") ||
                        interFaceList.indexOf("javax/xml/rpc/Call") >= 0) {
                    callType = "WEBSERVICE";
                    return callType;
                } else if (thisSuperClassName.equals("java/net/HttpURLConnection")) {
                    callType = "HTTP";
                    return callType;
                } else if (thisSuperClassName.equals("org/apache/jasper/runtime/HttpJspBase") ||
                        thisSuperClassName.equals("com/caucho/jsp/JavaPage") ||
                        thisSuperClassName.equals("org/jboss/portal/core/servlet/jsp/PortalJsp") ||
                        thisSuperClassName.equals("com/bea/portlet/jsp/PortletJspBase") ||
                        thisSuperClassName.equals("com/ibm/ws/jsp/runtime/HttpJspBase") ||
                        thisSuperClassName.equals("com/ibm/ws/webcontainer/jsp/runtime/HttpJspBase") ||
                        thisSuperClassName.equals("weblogic/servlet/jsp/JspBase")) {
                    callType = "JSP";
                    return callType;
                } else if (thisSuperClassName.startsWith("org/apache/struts2") &&
                        (thisSuperClassName.equals("org/apache/struts2/dispatcher/FilterDispatcher") ||
                                thisSuperClassName.equals("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareAndExecuteFilter") ||
                                thisSuperClassName.equals("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareFilter") ||
                                thisSuperClassName.equals(
                                        "org/apache/struts2/dispatcher/ng/filter/StrutsExecuteFilter"))) {
                    callType = "STRUTS2";
                    return callType;
                } else if (thisSuperClassName.equals("org/apache/struts2/dispatcher/ActionContextCleanUp")) {
                    callType = "STRUTS2";
                    return callType;
                } else if (thisSuperClassName.equals("org/apache/struts/action/ActionServlet")) {
                    callType = "STRUTS";
                    return callType;
                } else if (thisSuperClassName.equals("javax/servlet/http/HttpServlet")) {
                    callType = "HTTPSERVLET";
                    return callType;
                } else if (thisSuperClassName.equals("javax/servlet/GenericServlet")) {
                    callType = "GENERICSERVLET";
                    return callType;
                } else if (thisSuperClassName.equals("javax/mail/Transport")) {
                    callType = "EMAIL";
                    return callType;
                } else if (thisSuperClassName.equals("java/lang/Object")) {
                    callType = "Others";
                    return callType;
                }
            }
            return callType;
        }
        return callType;
    }

    /**
     * True only for an exact name on the exclude list that is neither inside an included package
     * nor on the include class list.
     */
    private boolean isExcludedClass(String className) {
        boolean flag = false;
        if (excludeClassList.contains(className)) {
            if (isOutsideIncludedPackages(className)) {
                flag = isNotIncludedClass(className);
            }
        }
        return flag;
    }

    /**
     * Scans the prefixes in list order and decides on the first one the name starts with; later
     * prefixes are never consulted. Example: exclude prefix org/apache/ with include prefix
     * org/apache/app/ leaves org/apache/app/Main instrumented, because isOutsideIncludedPackages
     * returns false and accept stays false.
     */
    private boolean isExcludedPackage(String className) {
        boolean accept = false;
        String superPackageName = null;
        int k = 0;
        while (k < excludePackageList.size()) {
            superPackageName = excludePackageList.get(k);
            if (className.startsWith(superPackageName)) {
                if (isOutsideIncludedPackages(className)) {
                    accept = isNotIncludedClass(className);
                }
                break;
            }
            k++;
        }
        return accept;
    }
    
    /**
     * Returns false when the class lies in a package of the include list, so that it is
     * instrumented even if an exclude rule matches it.
     *
     * @param className
     * @return false if the class is in an included package, true otherwise.
     */
    private boolean isOutsideIncludedPackages(String className) {
        boolean accept = true;
        for (int s = 0; s < includePackageList.size(); s++) {
            String subPackageName = includePackageList.get(s);
            // The prefixes end in '/', so com/app/ also covers subpackages such as com/app/x/Y,
            // but not com/application/Z.
            if (className.startsWith(subPackageName)) {
                accept = false;
                break;
            }
        }
        return accept;
    }

    /**
     * Returns false when the class is on the include list, so that it is instrumented even if an
     * exclude rule matches it.
     */
    private boolean isNotIncludedClass(String className) {
        boolean accept = true;
        if (includeClassList.contains(className)) {
            accept = false;
        }
        return accept;
    }

    private boolean isExcludedPattern(String className) {
        boolean flag = false;
        String excludePattern = null;
        int k = 0;
        while (k < excludePatternList.size()) {
            excludePattern = excludePatternList.get(k);
            if (className.startsWith(excludePattern) || className.indexOf("/" + excludePattern) > 0) {
                if (isOutsideIncludedPackages(className)) {
                    flag = isNotIncludedClass(className);
                }
                break;
            }
            k++;
        }
        return flag;
    }

    /**
     * Entries take four forms from getLazyList: '/x/' is a fragment found after the first
     * character, '/Foo' is a suffix, 'com/app/' is a prefix, and anything else must equal the
     * name. Example: /util/ matches com/util/Helper because indexOf returns 3.
     */
    private boolean isLazyList(String className) {
        boolean f = false;
        String pkgname = null;
        int len = LazyList.size();
        for (int k = 0; k < len; k++) {
            pkgname = LazyList.get(k);
            if (pkgname.startsWith("/")) {
                if (pkgname.endsWith("/")) {
                    if (className.indexOf(pkgname) > 0) {
                        f = true;
                    }
                } else if (className.endsWith(pkgname)) {
                    f = true;
                }
            } else if (pkgname.endsWith("/")) {
                if (className.startsWith(pkgname)) {
                    f = true;
                }
            } else {
                if (className.equals(pkgname)) {
                    f = true;
                }
            }
            if (f == true) {
                break;
            }
        }
        return f;
    }

    /**
     * Walks the superclass chain by reading each class file through the loader, or by name when
     * the loader is null, and appends every ancestor of className to SuperList nearest first;
     * className itself is not added. The walk stops at java/lang/Object, which is never appended,
     * or at the first class that cannot be read, silently returning a partial chain. SuperList is
     * changed in place, which is why the recursive call's return value is ignored.
     */
    public static ArrayList getSuperClassNames(String className, ArrayList SuperList, ClassLoader loader) {
        ClassReader cr = null;
        try {
            if (loader != null) {
                // try-with-resources closes the resource stream once the reader has parsed it.
                try (InputStream in =
                        loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
                    cr = new ClassReader(in);
                }
            } else {
                cr = new ClassReader(className);
            }
        } catch (IOException e) {
        } catch (Exception e) {
        }
        // the walk ends at a class whose bytes the loader does not expose
        if (cr == null) {
            return SuperList;
        }
        String superName = cr.getSuperName();
        if (superName != null && (!superName.equals("java/lang/Object"))) {
            SuperList.add(superName);
            String superClass = superName.replace('.', '/');
            getSuperClassNames(superClass, SuperList, loader);
        }
        return SuperList;
    }

    /**
     * Adds every superinterface of interfaceName depth first, each one followed by its own
     * ancestors; an interface reachable by two paths is added twice. A read failure is logged in
     * debug mode, and the list gathered so far is returned.
     */
    public static ArrayList findSuperInterface(String interfaceName, ArrayList allInterfaceList, ClassLoader loader) {
        ClassReader cr = null;
        try {
            if (loader != null) {
                try (InputStream in =
                        loader.getResourceAsStream(interfaceName.replace('.', '/') + ".class")) {
                    cr = new ClassReader(in);
                }
            } else {
                cr = new ClassReader(interfaceName);
            }
            String ifName = null;
            String[] interfaces = cr.getInterfaces();
            if (interfaces != null && interfaces.length > 0) {
                for (int k = 0; k < interfaces.length; k++) {
                    ifName = interfaces[k];
                    allInterfaceList.add(ifName);
                    findSuperInterface(ifName, allInterfaceList, loader);
                }
                return allInterfaceList;
            }
        } catch (Exception e) {
            if (PropsManager.jtmDebugEnabled) {
                JTMLog.debugLogger.debug("InterFACE NAME :" + interfaceName);
            }
        }
        return allInterfaceList;
    }

    /**
     * Collects the interfaces of className and then of each class in superList, each followed by
     * its superinterfaces from findSuperInterface, without removing duplicates. An IOException
     * from any read ends collection and returns what has been gathered; other exceptions are not
     * caught here and reach the caller.
     */
    public static ArrayList getAllInterFaces(String className, ArrayList superList, ClassLoader loader) {
        ArrayList interFaceList = new ArrayList();
        ClassReader cr = null;
        try {
            if (loader != null) {
                InputStream in =
                        loader.getResourceAsStream(className.replace('.', '/') + ".class");
                cr = new ClassReader(in);
            } else {
                cr = new ClassReader(className);
            }
            String[] interfaces = cr.getInterfaces();
            String ifName = null;
            if (interfaces != null && interfaces.length > 0) {
                for (int k = 0; k < interfaces.length; k++) {
                    ifName = interfaces[k];
                    interFaceList.add(ifName);
                    ArrayList tempList = findSuperInterface(ifName, new ArrayList(), loader);
                    if (tempList != null && tempList.size() > 0) {
                        interFaceList.addAll(tempList);
                    }
                }
            }
            ClassReader cr2 = null;
            String superName;
            // superList entries are already internal names, so each one is read the same way as
            // the class itself.
            for (int y = 0; y < superList.size(); y++) {
                superName = (String) superList.get(y);
                if (loader != null) {
                    InputStream in =
                            loader.getResourceAsStream(superName.replace('.', '/') + ".class");
                    cr2 = new ClassReader(in);
                } else {

                    cr2 = new ClassReader(superName);
                }
                interfaces = cr2.getInterfaces();
                if (interfaces != null && interfaces.length > 0) {
                    for (int k = 0; k < interfaces.length; k++) {
                        ifName = interfaces[k];
                        interFaceList.add(ifName);
                        ArrayList tempList = findSuperInterface(ifName, new ArrayList(), loader);
                        if (tempList != null && tempList.size() > 0) {
                            interFaceList.addAll(tempList);
                        }
                    }
                }
            }
            return interFaceList;
        } catch (IOException e) {
        }
        return interFaceList;
    }

    private static ArrayList getLazyList(String lazyString) {
        ArrayList lazyResult = new ArrayList();
        if (lazyString == null || lazyString.length() <= 0) {
            return lazyResult;
        }
        Set lazySet = new HashSet();
        StringTokenizer st = new StringTokenizer(lazyString, "|");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token == null || token.length() <= 0) {
                continue;
            }
            token = token.trim();
            int first = token.indexOf("*/");
            int last = token.lastIndexOf("/*");
            if (first < 0 && last < 0) {
                lazySet.add(token);
            } else if (first >= 0 && last > 0) {
                lazySet.add(token.substring(first + 1, last + 1));
            } else if (first >= 0) {
                lazySet.add(token.substring(first + 1));
            } else if (last > 0) {
                lazySet.add(token.substring(0, last + 1));
            }
        }
        if (lazySet != null && lazySet.size() > 0) {
            lazyResult = new ArrayList(lazySet);
        }
        return lazyResult;
    }

    /**
     * Reloads all seven static lists from EG_JTM_HOME/exclude.props and the POJO switch from
     * jtmOther.props, falling back to the EG_JTM_HOME system property when the home is unset. A
     * missing or unreadable exclude.props leaves the Properties empty, so every list is replaced
     * by an empty one; each key is handled by one parser below.
     */
    public static void prepareExcludeList() {
        Properties excludeProps = new Properties();
        if (PropsManager.EG_JTM_HOME == null || PropsManager.EG_JTM_HOME.length() == 0) {
            PropsManager.EG_JTM_HOME = System.getProperty("EG_JTM_HOME");
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(PropsManager.EG_JTM_HOME + "/" +
                "exclude.props"))) {
            excludeProps.load(in);
        } catch (FileNotFoundException e) {
            if (PropsManager.jtmDebugEnabled) {
                JTMLog.debugLogger.warn("[PROPERTIES] " + PropsManager.EG_JTM_HOME + "/" +"exclude.props " +
                        "is not available");
            }
        } catch (IOException e) {
            if (PropsManager.jtmDebugEnabled) {
                JTMLog.debugLogger.warn("[PROPERTIES] " + PropsManager.EG_JTM_HOME + "/" +"exclude.props " +
                        "is not available");
            }
        }
        if (excludeProps != null) {
            String exClassString = excludeProps.getProperty("exclude.class");
            String exPackageString = excludeProps.getProperty("exclude.package.STARTSWITH");
            String exPojoString = excludeProps.getProperty("exclude.pojo");
            String exPatternString = excludeProps.getProperty("exclude.package.CONTAINS");
            String lazyString = excludeProps.getProperty("lazy.retransform.packages");
            String includepackage = excludeProps.getProperty("include.package");
            String includeClass = excludeProps.getProperty("include.class");
            excludeClassList = getExcludeClasses(exClassString);
            excludePackageList = getExcludePackages(exPackageString);
            excludePojoList = getPojoList(exPojoString);
            excludePatternList = getExcludePatterns(exPatternString);
            LazyList = getLazyList(lazyString);
            includePackageList = getIncludePackage(includepackage);
            includeClassList = getIncludeClasses(includeClass);
        }
        // ENABLE_POJO_PROFILING turns tracking on only for a case-insensitive 'true' and off for
        // any other value, while a missing or unreadable jtmOther.props leaves the switch as it
        // was.
        Properties otherProps = new Properties();
        try (InputStream in = new BufferedInputStream(new FileInputStream(PropsManager.EG_JTM_HOME + "/" +
                "jtmOther.props"))) {
            otherProps.load(in);
            String trackPojo = otherProps.getProperty("ENABLE_POJO_PROFILING");
            try {
                if (trackPojo != null && trackPojo.equalsIgnoreCase("true")) {
                    PropsManager.setPojoTrack(true);
                } else {
                    PropsManager.setPojoTrack(false);
                }
            } catch (Exception ee) {
                PropsManager.setPojoTrack(false);
            }
        } catch (Exception e) {
        }
        if (PropsManager.jtmDebugEnabled == true) {
            JTMLog.debugLogger.info(" " + "ExcludeClassList        \t" + ":" + excludeClassList);
            JTMLog.debugLogger.info(" " + "IncludeClassList        \t" + ":" + includeClassList);
            JTMLog.debugLogger.info(" " + "ExcludePackageList \t\t" + ":" + excludePackageList);
            JTMLog.debugLogger.info(" " + "IncludePackageList \t\t" + ":" + includePackageList);
            JTMLog.debugLogger.info(" " + "ExcludePojoList    \t\t" + ":" + excludePojoList);
            JTMLog.debugLogger.info(" " + "ExcludePatternList \t\t" + ":" + excludePatternList);
            JTMLog.debugLogger.info(" " + "LazyList           \t\t" + ":" + LazyList);
            JTMLog.debugLogger.info(" " + "ENABLE_POJO_PROFILING\t\t" + ":" + PropsManager.isPojoTrack());
        }
    }

    /**
     * Splits on '|', trims and removes duplicates; names are kept exactly as written.
     */
    private static ArrayList getIncludeClasses(String includeClass) {
        ArrayList result = new ArrayList();
        if (includeClass == null || includeClass.length() <= 0) {
            return result;
        }
        Set resultSet = new HashSet();
        StringTokenizer st = new StringTokenizer(includeClass, "|");
        while (st.hasMoreTokens()) {
            String resultString = st.nextToken();
            if (resultString != null && resultString.length() > 0) {
                resultSet.add(resultString.trim());
            }
        }
        if (resultSet != null && resultSet.size() > 0) {
            result = new ArrayList(resultSet);
        }
        return result;
    }

    private static ArrayList getIncludePackage(String includePackage) {
        ArrayList result = new ArrayList();
        if (includePackage == null || includePackage.length() <= 0) {
            return result;
        }
        Set resultSet = new HashSet();
        StringTokenizer st = new StringTokenizer(includePackage, "|");
        while (st.hasMoreTokens()) {
            String resultString = st.nextToken();
            if (resultString != null && resultString.length() > 0) {
                resultString = resultString.trim();
                int len = resultString.length();
                if (len > 2) {
                    if (resultString.endsWith("/*")) {
                        String myString = resultString.substring(0, len - 1);
                        resultSet.add(myString);
                    }
                }
            }
        }
        if (resultSet != null && resultSet.size() > 0) {
            result = new ArrayList(resultSet);
        }
        return result;
    }

    /**
     * Same splitting as for the include classes; the entries are exact internal names, later
     * compared with contains.
     */
    private static ArrayList getExcludeClasses(String excludeClassString) {
        ArrayList result = new ArrayList();
        if (excludeClassString == null || excludeClassString.length() <= 0) {
            return result;
        }
        Set resultSet = new HashSet();
        StringTokenizer st = new StringTokenizer(excludeClassString, "|");
        while (st.hasMoreTokens()) {
            String resultString = st.nextToken();
            if (resultString != null && resultString.length() > 0) {
                resultSet.add(resultString.trim());
            }
        }
        if (resultSet != null && resultSet.size() > 0) {
            result = new ArrayList(resultSet);
        }
        return result;
    }

    private static ArrayList getExcludePackages(String exPackageString) {
        ArrayList result = new ArrayList();
        if (exPackageString == null || exPackageString.length() <= 0) {
            return result;
        }
        Set resultSet = new HashSet();
        StringTokenizer st = new StringTokenizer(exPackageString, "|");
        while (st.hasMoreTokens()) {
            String resultString = st.nextToken();
            if (resultString != null && resultString.length() > 0) {
                resultString = resultString.trim();
                int len = resultString.length();
                if (len > 2) {
                    if (resultString.endsWith("/*")) {
                        String myString = resultString.substring(0, len - 1);
                        resultSet.add(myString);
                    }
                }
            }
        }
        if (resultSet != null && resultSet.size() > 0) {
            result = new ArrayList(resultSet);
        }
        return result;
    }

    /**
     * Same prefix rule as the package parsers, applied to the exclude.pojo value.
     */
    private static ArrayList getPojoList(String exPojoString) {
        ArrayList result = new ArrayList();
        if (exPojoString == null || exPojoString.length() <= 0) {
            return result;
        }
        Set resultSet = new HashSet();
        StringTokenizer st = new StringTokenizer(exPojoString, "|");
        while (st.hasMoreTokens()) {
            String resultString = st.nextToken();
            if (resultString != null && resultString.length() > 0) {
                resultString = resultString.trim();
                int len = resultString.length();
                if (len > 2) {
                    if (resultString.endsWith("/*")) {
                        String myString = resultString.substring(0, len - 1);
                        resultSet.add(myString);
                    }
                }
            }
        }
        if (resultSet != null && resultSet.size() > 0) {
            result = new ArrayList(resultSet);
        }
        return result;
    }

    private static ArrayList getExcludePatterns(String exPatternString) {
        ArrayList result = new ArrayList();
        if (exPatternString == null || exPatternString.length() <= 0) {
            return result;
        }
        StringTokenizer st = new StringTokenizer(exPatternString, "|");
        String resultString = null;
        Set resultSet = new HashSet();
        while (st.hasMoreTokens()) {
            resultString = st.nextToken();
            if (resultString != null && resultString.length() > 0) {
                resultString = resultString.trim();
                int len = resultString.length();
                if (len > 4) {
                    if (resultString.startsWith("*/")) {
                        if (resultString.endsWith("/*")) {
                            resultSet.add(resultString.substring(2, len - 1));
                        }
                    }
                }
            }
        }
        if (resultSet != null && resultSet.size() > 0) {
            result = new ArrayList(resultSet);
        }
        return result;
    }
}
