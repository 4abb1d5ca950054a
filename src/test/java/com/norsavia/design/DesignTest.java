package com.norsavia.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsavia.components.callfunction.CallFunction;
import com.norsavia.components.logmessage.LogMessage;
import com.norsavia.design.variables.ResolvedConstant;

/**
 * The rules variable references and app files rest on.
 */
class DesignTest {
	@TempDir
	Path dir;

	/** A bean holding an array and an index, as array-publishing components do. */
	static class Holder extends AbstractGAppBean {
		private static final long serialVersionUID = 1L;

		Holder() {
			setDesignVariables(new DesignVariable[] { new NumberVariable(this, "I", "index", 2),
					new NumberArrayVariable(this, "Arr", "array", new double[] { 5, 6, 7 }) });
		}
	}

	private static Design designWith(GAppBean... beans) throws Exception {
		Design design = new Design();
		for (GAppBean bean : beans)
			design.addComponent(bean);
		return design;
	}

	@Test
	void resolvesLiteralsElementsAndNamesIgnoringCase() throws Exception {
		Holder holder = new Holder();
		holder.setName("H");
		Design design = designWith(holder);

		assertTrue(design.isValidNumberVariable("50"));
		assertEquals(50, design.getNumberVariableValue("50").getDoubleValue());
		assertTrue(design.resolveNumberVariable("50") instanceof ResolvedConstant);
		assertThrows(Exception.class, () -> design.resolveNumberVariable("50").setStatus(2));

		assertEquals(7, design.getNumberVariableValue("h.arr[H.I]").getDoubleValue());
		design.setNumberVariableValue("H.Arr[0]", 9, 0);
		assertEquals(9, design.getNumberVariableValue("H.Arr[0]").getDoubleValue());
		assertTrue(design.isValidNumberArrayVariable("H.Arr"));

		assertFalse(design.isValidNumberVariable("H.Arr"));
		assertFalse(design.isValidNumberVariable("H.Arr[H.Nope]"));
		assertFalse(design.isValidNumberVariable("Nobody.I"));
		assertFalse(design.resolveStringVariable("H.Nope").isValid());
		assertThrows(Exception.class, () -> design.getNumberVariableValue("H.Arr[5]"));
	}

	@Test
	void renamingAComponentUpdatesReferencesAndNamesAreChecked() throws Exception {
		Holder holder = new Holder();
		holder.setName("Src");
		CallFunction call = new CallFunction();
		call.setName("Call");
		call.setArguments(new String[] { "Src.I", "Other.Arr[src.I]" });
		LogMessage log = new LogMessage();
		log.setName("Log");
		log.setMessage("value {{Src.Arr[1]}}");
		designWith(holder, call, log);

		holder.setName("Clock");
		assertEquals("Clock.I", call.getArguments(0));
		assertEquals("Other.Arr[Clock.I]", call.getArguments(1));
		assertEquals("value {{Clock.Arr[1]}}", log.getMessage());
		assertEquals("value 6", log.getProcessedString());

		assertThrows(InvalidDesignArgument.class, () -> holder.setName("a b"));
		assertThrows(InvalidDesignArgument.class, () -> holder.setName("LOG"));
	}

	@Test
	void theExampleAppSurvivesAJsonAndBinaryRoundTrip() throws Exception {
		Design original = Design.load(new File("apps/Demo_App.gappj"));
		File copy = dir.resolve("Copy.gapp").toFile();
		original.save(copy);
		Design fromBinary = Design.load(copy);
		Files.delete(dir.resolve("Copy.gapp"));
		Design fromJson = Design.load(copy);

		for (Design loaded : new Design[] { fromBinary, fromJson }) {
			assertEquals(original.getComponents().size(), loaded.getComponents().size());
			assertEquals(original.getGAppThreads().size(), loaded.getGAppThreads().size());
			for (GAppBean bean : original.getBeans()) {
				GAppBean other = loaded.getComponentFromName(bean.getName()).getGAppBean();
				assertTrue(bean.hasSameConfiguration(other), bean.getName());
				for (int i = 0; i < bean.getTriggerOutputs().length; i++) {
					TriggerInput to = bean.getTriggerOutputs()[i].getConnectedTo();
					TriggerInput otherTo = other.getTriggerOutputs()[i].getConnectedTo();
					assertEquals(to == null, otherTo == null);
					if (to != null)
						assertEquals(to.getOwnerBean().getName(), otherTo.getOwnerBean().getName());
				}
			}
		}
	}

	@Test
	void numberArrayVariableSelfTestPasses() throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), NumberArrayVariable.class.getName()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		assertTrue(output.contains("ALL TESTS PASSED"), output);
	}
}
