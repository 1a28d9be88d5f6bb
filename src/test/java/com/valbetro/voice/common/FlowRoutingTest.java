package com.valbetro.voice.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbetro.qo.util.SysPara;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The shipped v_flow.xml, v_lineg.xml and v_lineg_config.xml, read as the call engines read them. */
public class FlowRoutingTest {

	@Before
	public void webapp() {
		SysPara.baseRealPath = "002_valbetro/src/main/webapp/";
	}

	@After
	public void reset() {
		SysPara.baseRealPath = null;
	}

	@Test
	public void flowGivesTheActionForAKeyAndOnTimeout() throws Exception {
		FlowConfig main = new FlowConfig("main");
		assertEquals(109, main.getPromptType());
		RouteEntry a = main.getActionForInput("1");
		assertEquals("transfer", a.getKind());
		assertEquals("oper", a.getType());
		assertEquals("%", a.getValue());
		assertEquals("busy", a.getBusyFlowId());
		assertEquals("main", a.getFlowId());
		assertEquals("func_leavemsg", main.getActionForInput("2#").getValue());
		assertNull(main.getActionForInput("7"));
		assertEquals("main_timeout", main.getTimeoutAction().getCode());
		// a key without its own action takes "_other_"; a flow without actions runs none
		assertEquals("offtime_msg", new FlowConfig("offtime").getActionForInput("5").getCode());
		assertFalse(new FlowConfig("busy").isExecEnabled());
		assertEquals(122, new FlowConfig("_F_TALK2AGENT_").getPromptType());
		assertEquals(FlowConfig.MODE_CALL, new FlowConfig("callout", 1).inputMode);
		try {
			new FlowConfig("no_such_flow");
			fail();
		} catch (Exception e) {
		}
	}

	@Test
	public void linesByOperatorAndByPrefix() throws Exception {
		LineOperRouter.load();
		assertEquals(Arrays.asList(0, 1), LineOperRouter.getLinesForOper("callout"));
		assertEquals(Arrays.asList(2, 3), LineOperRouter.getLinesForOper("faxout"));
		assertTrue(LineOperRouter.getLinesForOper("1001").isEmpty());
		assertEquals(Arrays.asList(2, 3), LineOperRouter.getLinesForPrefix("01088886666"));
		assertTrue(LineOperRouter.getLinesForPrefix("88886666").isEmpty());
		assertEquals("long", LinegConfigManager.getLineg(3));
		ChPhoneManager.reset();
		assertEquals("02588880001", ChPhoneManager.getChPhoneMap().get("1"));
	}

	@Test
	public void boardConfigWritesEachBoardsOwnSection() throws Exception {
		File f = File.createTempFile("bconf", ".ini");
		f.deleteOnExit();
		Files.copy(new File("002_valbetro/src/main/3p/lc2/bconf.ini").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		BoardConfig.loadChannelConfig(f.getPath());
		BoardConfig.saveValue("BoardId", "1", "BoardModel", "SHD-30A-CT/PCI/SS1");
		BoardConfig.saveValue("SystemConfig", "TotalBoards", "2");
		BoardConfig.loadChannelConfig(f.getPath());
		assertEquals("SHT-16B-CT/PCI", BoardConfig.getConfigValueWhere("BoardId", "BoardModel", "0"));
		assertEquals("SHD-30A-CT/PCI/SS1", BoardConfig.getConfigValueWhere("BoardId", "BoardModel", "1"));
		assertEquals("2", BoardConfig.getConfigValueWhere("SystemConfig", "TotalBoards", null));
		assertEquals(4, BoardConfig.getTotalAppCh());
		assertTrue(BoardConfig.isChannelEnabled(3) && !BoardConfig.isChannelEnabled(4));
		BoardConfig.loadIndex("002_valbetro/src/main/3p/lc2/vfile.ini");
		assertEquals("main.wav", BoardConfig.getIndexEntry("S_MAIN").prefix);
		assertNull(BoardConfig.getIndexEntry("S_NONE"));
	}
}
