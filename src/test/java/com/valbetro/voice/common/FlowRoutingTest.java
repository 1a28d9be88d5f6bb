package com.valbetro.voice.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbetro.qo.util.SysPara;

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
	}
}
