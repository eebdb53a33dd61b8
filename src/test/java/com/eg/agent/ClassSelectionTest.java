/*
 * The tests run the real transformer over class files read from the test class path. Each test
 * writes exclude.props into a fresh temporary directory and reloads it through the static
 * prepareExcludeList. The home it sets is a static PropsManager field, so later tests see it too.
 * A class counts as rewritten when transform returns bytes that are not null and not the very
 * array it was given. Hook names are found by reading the class bytes as ISO-8859-1 text, where
 * each byte maps to one char, so ASCII names show up intact.
 */
package com.eg.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eg.jtm.PropsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Which classes EgClassFileTransformer rewrites (exclude.props, with its include and lazy lists)
 * and which visitor a class gets by its name, its superclasses and its interfaces.
 */
public class ClassSelectionTest {

	private final ClassLoader loader = getClass().getClassLoader();

	private byte[] bytes(String className) throws Exception {
		try (InputStream in = loader.getResourceAsStream(className + ".class")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the resource in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** Loads exclude.props with these lines, as premain does. */
	private static void excludeProps(String lines) throws Exception {
		File home = Files.createTempDirectory("jtm-exclude").toFile();
		try (FileWriter props = new FileWriter(new File(home, "exclude.props"))) {
			props.write(lines);
		}
		PropsManager.EG_JTM_HOME = home.getPath();
		EgClassFileTransformer.prepareExcludeList();
	}

	private boolean rewritten(EgClassFileTransformer transformer, String className) throws Exception {
		byte[] original = bytes(className);
		// A null class being redefined and a null protection domain, as for a class loaded for the
		// first time.
		byte[] result = transformer.transform(loader, className, null, null, original);
		// Compared by identity: getting back the same array counts as not rewritten, just as null
		// does.
		return result != null && result != original;
	}

	/** The text of the class after the transformer, where the names of the hooks it calls stand. */
	private String transformed(String className) throws Exception {
		return new String(new EgClassFileTransformer(true).transform(loader, className, null, null, bytes(className)), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void excludedClassesAndPackagesStayUnlessIncluded() throws Exception {
		EgClassFileTransformer transformer = new EgClassFileTransformer(true);
		// CallsServlet is in both lists and the include list wins, so it is rewritten, while
		// HelloServlet, which is only excluded, stays as it is.
		excludeProps("exclude.class=testapp/HelloServlet|testapp/CallsServlet\ninclude.class=testapp/CallsServlet\n");
		assertFalse(rewritten(transformer, "testapp/HelloServlet"));
		assertTrue(rewritten(transformer, "testapp/CallsServlet"));

		// The whole testapp package is excluded, and its lazy subpackage is brought back in by the
		// include rule.
		excludeProps("exclude.package.STARTSWITH=testapp/*\ninclude.package=testapp/lazy/*\n");
		assertFalse(rewritten(transformer, "testapp/CallsServlet"));
		assertTrue(rewritten(transformer, "testapp/lazy/LazyServlet"));

		// CONTAINS matches the package part anywhere in the name, so the lazy class stays out
		// while HelloServlet, which has no lazy part, is rewritten.
		excludeProps("exclude.package.CONTAINS=*/lazy/*\n");
		assertFalse(rewritten(transformer, "testapp/lazy/LazyServlet"));
		assertTrue(rewritten(transformer, "testapp/HelloServlet"));
	}

	@Test
	public void lazyClassesAreLeftAtLoadAndRewrittenByTheLazyTransformer() throws Exception {
		// The transformer made with true leaves a lazy class alone and the one made with false
		// rewrites it; LazyList keeps the entries without their '*'.
		excludeProps("lazy.retransform.packages=*/LazyServlet|testapp/lazy/*\n");
		assertFalse(rewritten(new EgClassFileTransformer(true), "testapp/lazy/LazyServlet"));
		assertTrue(rewritten(new EgClassFileTransformer(false), "testapp/lazy/LazyServlet"));
		assertTrue(EgClassFileTransformer.LazyList.contains("/LazyServlet") && EgClassFileTransformer.LazyList.contains("testapp/lazy/"));
	}

	@Test
	public void theCallTypeChoosesTheHooks() throws Exception {
		// Empty props, so no class is excluded.
		excludeProps("");
		assertTrue(transformed("testapp/HelloServlet").contains("httpServletDoMethodBegin"));
		assertTrue(transformed("testapp/TimingFilter").contains("doFilterMethodBegin"));
		assertTrue(transformed("org/apache/struts/action/ActionServlet").contains("structsDoMethodBegin"));
		assertTrue(transformed("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareAndExecuteFilter").contains("structsDoMethodBegin"));
		assertTrue(transformed("javax/mail/Transport").contains("mailMethodBegin"));
		assertTrue(transformed("com/sun/mail/smtp/SMTPTransport").contains("mailMethodBegin"));
		assertTrue(transformed("com/sun/xml/messaging/saaj/client/p2p/HttpSOAPConnection").contains("soapWebServiceMethodBegin"));
		assertTrue(transformed("org/apache/axis/client/Call").contains("axisWebServiceMethodBegin"));
		assertTrue(transformed("org/hsqldb/jdbc/JDBCDriver").contains("jdbcConnectionMethodBegin"));
		assertTrue(transformed("org/hsqldb/jdbc/JDBCPreparedStatement").contains("jtdsCallableOrPreparedStatmentMethodBegin"));
		assertTrue(transformed("com/mysql/jdbc/ConnectionImpl").contains("jdbcPrepareCallPreparedStatmentMethodBegin"));
		// Work gets POJO hooks only while POJO tracking is on. The finally turns the static flag
		// off again so that it does not carry over into other tests.
		PropsManager.setPojoTrack(false);
		assertFalse(transformed("testapp/Work").contains("pojoMethodBegin"));
		PropsManager.setPojoTrack(true);
		try {
			assertTrue(transformed("testapp/Work").contains("pojoMethodBegin"));
		} finally {
			PropsManager.setPojoTrack(false);
		}
	}
}
