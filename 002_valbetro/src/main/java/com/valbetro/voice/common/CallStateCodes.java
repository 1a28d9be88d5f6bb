/*
 * Holds the integer codes that tag call states, line types, call sources, transfer modes, dial
 * results and commands, plus static helpers that turn those codes back into text. State codes are
 * grouped by hundreds: agent and auto-call states sit below 100, trunk states in the 100s,
 * callback in the 200s, recording in the 300s, dial-out in the 400s, with further groups at
 * 501-507 and 520-522, and every group uses 0 for its idle value. Each describe, label or key
 * method is a standalone switch with no shared state. Unmatched input falls through to
 * String.valueOf, so an unknown code comes back as its own digits rather than null or an
 * exception. The only mutable state is the set of non-final public static strings near the end.
 */
package com.valbetro.voice.common;

/**
 * Every member is static and the class holds no instance state, so callers reach everything
 * through the class name.
 */
public class CallStateCodes {
  /**
   * Transfer modes run contiguously from 1 to 13, although 7 onward are declared after the two
   * option values below. describeTransferMode has a case for each of them.
   */
  public static final int TRANSFER_MODE_LISTEN = 1;
  
  public static final int TRANSFER_MODE_TO_EXT = 2;
  
  public static final int TRANSFER_MODE_HOLD = 3;
  
  public static final int TRANSFER_MODE_TRUNK_IMMEDIATE = 4;
  
  public static final int TRANSFER_MODE_TRUNK_SAFE = 5;
  
  public static final int TRANSFER_MODE_TRUNK_TALK = 6;
  
  /**
   * These option values reuse 1 and 2, the same numbers as TRANSFER_MODE_LISTEN and
   * TRANSFER_MODE_TO_EXT, so a bare int does not show which of the two sets it came from.
   */
  public static final int TRANSFER_OPTION_1 = 1;
  
  public static final int TRANSFER_OPTION_2 = 2;
  
  public static final int TRANSFER_MODE_TRUNK_FALLBACK = 7;
  
  public static final int TRANSFER_MODE_BARGE_IN = 8;
  
  public static final int TRANSFER_MODE_FORCE_RELEASE = 9;
  
  public static final int TRANSFER_MODE_TTS_AGENT_WAIT = 10;
  
  public static final int TRANSFER_MODE_FLOW_AGENT_WAIT = 11;
  
  public static final int TRANSFER_MODE_FLOW_AGENT_NO_WAIT = 12;
  
  public static final int TRANSFER_MODE_TTS_AGENT_NO_WAIT = 13;
  
  /**
   * RESULT_ERROR, RESULT_NONE and RESULT_SUCCESS form a -1/0/1 scale. parseTargetType also returns
   * -1 when it finds no match, but its results are target types, not results.
   */
  public static final int RESULT_ERROR = -1;
  
  public static final int RESULT_NONE = 0;
  
  public static final int RESULT_SUCCESS = 1;
  
  /**
   * RESULT_CODE_7 and RESULT_CODE_2 lie outside the -1..1 range of the three values above.
   */
  public static final int RESULT_CODE_7 = 7;
  
  public static final int RESULT_CODE_2 = 2;
  
  /**
   * Phone states cover 0 to 6 but are declared out of order. PHONE_OFF_HOOK through PHONE_DIALING
   * (1-5) carry the same numbers as EXT_STATUS_OFF_HOOK through EXT_STATUS_DIALING.
   * describeExtStatus also has a case for 6, the value of PHONE_WAIT_DIAL_RESULT.
   */
  public static final int PHONE_IDLE = 0;
  
  public static final int PHONE_WAIT_DIAL_RESULT = 6;
  
  public static final int PHONE_OFF_HOOK = 1;
  
  public static final int PHONE_RINGING = 2;
  
  public static final int PHONE_TALKING = 3;
  
  public static final int PHONE_WAIT_DIAL_TONE = 4;
  
  public static final int PHONE_DIALING = 5;
  
  /**
   * Recording-line states run from 301 to 307 with idle at 0. describeState sends any code from
   * 301 to 319 to describeRecordState, so these values are described there and not in the main
   * switch.
   */
  public static final int CALLREC_IDLE = 0;
  
  public static final int CALLREC_PICKUP = 301;
  
  public static final int CALLREC_START_REC = 302;
  
  public static final int CALLREC_RECORD = 303;
  
  public static final int CALLREC_BYE = 304;
  
  public static final int CALLREC_END = 305;
  
  public static final int CALLINREC_WAIT_AGENT_PICKUP = 306;
  
  public static final int CALLOUTREC_GET_PHONE = 307;
  
  /**
   * Agent states use 0-7 and 10-20. Values 8 and 9 belong to CALLAUTO_AUTO_DIAL and
   * CALLAUTO_WAIT_AGENT_PICKUP, so the agent and auto-call sets share one number space and collide
   * only at idle 0. getStateLabel and getStateKey name only 0 to 9 of this range.
   */
  public static final int AGENT_IDLE = 0;
  
  public static final int AGENT_GET_PHONE = 1;
  
  public static final int AGENT_WAIT_DIAL_TONE = 2;
  
  public static final int AGENT_WAIT_REMOTE_PICKUP = 3;
  
  public static final int AGENT_TALKING = 4;
  
  public static final int AGENT_WAIT_HANGUP = 5;
  
  public static final int AGENT_END = 6;
  
  public static final int AGENT_WAIT_AGENT_PICKUP = 7;
  
  public static final int AGENT_TRANSFER_WAIT_AGENT_PICKUP = 10;
  
  public static final int AGENT_SURVEY = 11;
  
  public static final int AGENT_THREEWAY_WAIT_AGENT_PICKUP = 12;
  
  public static final int AGENT_THREEWAY_TALKING = 13;
  
  public static final int AGENT_HOLD = 14;
  
  /**
   * describeState has no case for 15 or for 17-20, so these come back as their digits, for example
   * "17". Code 16 does have text.
   */
  public static final int AGENT_STATE_15 = 15;
  
  public static final int AGENT_CONFERENCE = 16;
  
  public static final int AGENT_STATE_17 = 17;
  
  public static final int AGENT_STATE_18 = 18;
  
  public static final int AGENT_STATE_19 = 19;
  
  public static final int AGENT_STATE_20 = 20;
  
  /**
   * The auto-call set adds only 8 and 9 next to the agent codes. Both getStateLabel and
   * describeState give them names.
   */
  public static final int CALLAUTO_IDLE = 0;
  
  public static final int CALLAUTO_AUTO_DIAL = 8;
  
  public static final int CALLAUTO_WAIT_AGENT_PICKUP = 9;
  
  /**
   * Trunk states span 102 to 157 with idle at 0. describeState returns text for 102-104, 109-147
   * and 150-156 except 153. That leaves 148, 149, 153 and 157 as plain digits.
   */
  public static final int TRK_WAIT_DIAL_TONE = 102;
  
  public static final int TRK_WAIT_REMOTE_PICKUP = 103;
  
  public static final int TRK_END = 104;
  
  public static final int TRK_IDLE = 0;
  
  public static final int TRK_PLAY_SELECT = 109;
  
  public static final int TRK_CHECK_BYE = 110;
  
  public static final int TRK_TALKING = 112;
  
  public static final int TRK_WAIT_AGENT_PICKUP = 113;
  
  public static final int TRK_CHECK_PLAY_SELECT = 114;
  
  public static final int TRK_REC = 115;
  
  public static final int TRK_CHECK_PLAY_WAIT_MUSIC = 119;
  
  public static final int TRK_PLAY_WAIT_MUSIC = 120;
  
  public static final int TRK_BYE = 121;
  
  public static final int TRK_EXEC_INPUT = 122;
  
  public static final int TRK_LOOP = 123;
  
  public static final int TRK_REPORT_AGENT_ID = 124;
  
  public static final int TRK_CHECK_REPORT_AGENT_ID = 125;
  
  public static final int TRK_SAFE_TRANSFER_WAIT_DIAL_TONE = 126;
  
  public static final int TRK_SAFE_TRANSFER_WAIT_REMOTE_PICKUP = 127;
  
  public static final int TRK_SAFE_TRANSFER_TALKING = 128;
  
  public static final int TRK_SURVEY = 129;
  
  public static final int TRK_CHECK_SURVEY = 130;
  
  public static final int TRK_AGENT_PLAY_TTS = 131;
  
  public static final int TRK_CHECK_AGENT_PLAY_TTS = 132;
  
  public static final int TRK_WAIT_API_CALL = 133;
  
  public static final int TRK_PLAY_TTS = 134;
  
  public static final int TRK_THREEWAY_WAIT_AGENT_PICKUP = 135;
  
  public static final int TRK_THREEWAY_TALKING = 136;
  
  public static final int TRK_HOLD = 137;
  
  public static final int TRK_RECEIVE_FAX = 138;
  
  public static final int TRK_CHECK_RECEIVE_FAX = 139;
  
  public static final int TRK_NO_FAX_CHANNEL = 140;
  
  public static final int TRK_START_SECOND_DIAL = 141;
  
  public static final int TRK_SECOND_DIAL = 142;
  
  public static final int TRK_NO_SECOND_DIAL_CHANNEL = 143;
  
  public static final int TRK_MULTI_PARTY_CONFERENCE = 144;
  
  public static final int TRK_CONFERENCE = 145;
  
  public static final int TRK_TRANSFER_CONFERENCE = 146;
  
  public static final int TRK_CALL_OUT_TEST = 147;
  
  /**
   * TRK_STATE_148, TRK_STATE_149, TRK_STATE_153 and TRK_STATE_157 have no case in any describe or
   * label method here. Each one comes back as its number string.
   */
  public static final int TRK_STATE_148 = 148;
  
  public static final int TRK_STATE_149 = 149;
  
  public static final int TRK_TRANSFER = 150;
  
  public static final int TRK_CANCEL_TRANSFER = 151;
  
  public static final int TRK_WAIT_TRANSFER = 152;
  
  public static final int TRK_STATE_153 = 153;
  
  public static final int TRK_WAIT_TRANSFER_DELAY = 154;
  
  public static final int TRK_DETECTING = 155;
  
  public static final int TRK_SIGNAL_DETECTED = 156;
  
  public static final int TRK_STATE_157 = 157;
  
  /**
   * Callback has only two active states, 206 and 207. getStateLabel, getStateKey and describeState
   * all name both.
   */
  public static final int CALLBACK_IDLE = 0;
  
  public static final int CALLBACK_WAIT_DIAL_TONE = 206;
  
  public static final int CALLBACK_WAIT_REMOTE_PICKUP = 207;
  
  /**
   * Dial-out states run from 401 to 410. describeState names 401-407, so 408-410 return as digits.
   * 401 and 402 also equal CMD_401 and CMD_402 in the command set, but the two sets are unrelated
   * in this class.
   */
  public static final int DIALOUT_IDLE = 0;
  
  public static final int DIALOUT_WAIT_DIAL_TONE = 401;
  
  public static final int DIALOUT_WAIT_REMOTE_PICKUP = 402;
  
  public static final int DIALOUT_PLAY_SELECT = 403;
  
  public static final int DIALOUT_CHECK_INPUT = 404;
  
  public static final int DIALOUT_PLAY_TTS = 405;
  
  public static final int DIALOUT_PAUSE = 406;
  
  public static final int DIALOUT_START_DIAL = 407;
  
  public static final int DIALOUT_STATE_408 = 408;
  
  public static final int DIALOUT_STATE_409 = 409;
  
  public static final int DIALOUT_STATE_410 = 410;
  
  /**
   * The 501-507 group and the 520-522 group below have no branch in describeState or in the label
   * methods. describeState(505), for example, returns "505".
   */
  public static final int STATES_500_NONE = 0;
  
  public static final int STATE_501 = 501;
  
  public static final int STATE_502 = 502;
  
  public static final int STATE_503 = 503;
  
  public static final int STATE_504 = 504;
  
  public static final int STATE_505 = 505;
  
  public static final int STATE_506 = 506;
  
  public static final int STATE_507 = 507;
  
  public static final int STATES_520_NONE = 0;
  
  public static final int STATE_520 = 520;
  
  public static final int STATE_521 = 521;
  
  public static final int STATE_522 = 522;
  
  /**
   * Message types are short, not int, and take the values 1 to 22 in scattered order. Assigning
   * one to an int widens it without change.
   */
  public static final short MSG_TYPE_10 = 10;
  
  public static final short MSG_TYPE_13 = 13;
  
  public static final short MSG_TYPE_11 = 11;
  
  public static final short MSG_TYPE_12 = 12;
  
  public static final short MSG_TYPE_2 = 2;
  
  public static final short MSG_TYPE_7 = 7;
  
  public static final short MSG_TYPE_6 = 6;
  
  public static final short MSG_TYPE_5 = 5;
  
  public static final short MSG_TYPE_17 = 17;
  
  public static final short MSG_TYPE_4 = 4;
  
  public static final short MSG_TYPE_14 = 14;
  
  public static final short MSG_TYPE_1 = 1;
  
  public static final short MSG_TYPE_3 = 3;
  
  public static final short MSG_TYPE_15 = 15;
  
  public static final short MSG_TYPE_8 = 8;
  
  public static final short MSG_TYPE_9 = 9;
  
  public static final short MSG_TYPE_16 = 16;
  
  /**
   * MSG_TYPE_17_ALT holds the same value as MSG_TYPE_17, so the two cannot be told apart at
   * runtime. A switch also cannot list both as case labels.
   */
  public static final short MSG_TYPE_17_ALT = 17;
  
  public static final short MSG_TYPE_18 = 18;
  
  public static final short MSG_TYPE_19 = 19;
  
  public static final short MSG_TYPE_20 = 20;
  
  public static final short MSG_TYPE_21 = 21;
  
  public static final short MSG_TYPE_22 = 22;
  
  /**
   * describeLineType returns text only for 0, 1, 2, 5, 9, 15 and 16. The other line types here,
   * such as 3 or 50, come back as digits.
   */
  public static final int LINE_TYPE_TRUNK = 0;
  
  public static final int LINE_TYPE_EXT = 1;
  
  public static final int LINE_TYPE_RECORD = 2;
  
  public static final int LINE_TYPE_3 = 3;
  
  public static final int LINE_TYPE_4 = 4;
  
  public static final int LINE_TYPE_FAX = 5;
  
  public static final int LINE_TYPE_6 = 6;
  
  public static final int LINE_TYPE_7 = 7;
  
  public static final int LINE_TYPE_8 = 8;
  
  public static final int LINE_TYPE_FAX_9 = 9;
  
  public static final int LINE_TYPE_10 = 10;
  
  public static final int LINE_TYPE_11 = 11;
  
  public static final int LINE_TYPE_H323 = 15;
  
  public static final int LINE_TYPE_SIP = 16;
  
  public static final int LINE_TYPE_50 = 50;
  
  public static final int LINE_TYPE_52 = 52;
  
  public static final int LINE_TYPE_51 = 51;
  
  /**
   * LINE_TYPE_52_ALT equals LINE_TYPE_52, so it carries no separate meaning at runtime.
   */
  public static final int LINE_TYPE_52_ALT = 52;
  
  public static final int LINE_TYPE_53 = 53;
  
  /**
   * Call sources run from 0 to 16. describeCallSource names 1-10, and 0 and 11-16 return as
   * digits.
   */
  public static final int CALL_SOURCE_NONE = 0;
  
  public static final int CALL_SOURCE_INBOUND = 1;
  
  public static final int CALL_SOURCE_MANUAL_OUT = 2;
  
  public static final int CALL_SOURCE_WEB_CALLBACK = 3;
  
  public static final int CALL_SOURCE_AUTO_OUT = 4;
  
  public static final int CALL_SOURCE_TRANSFER_TRUNK = 5;
  
  public static final int CALL_SOURCE_EXT_CALLED = 6;
  
  public static final int CALL_SOURCE_IP_IN = 7;
  
  public static final int CALL_SOURCE_BATCH_OUT = 8;
  
  public static final int CALL_SOURCE_THREEWAY = 9;
  
  public static final int CALL_SOURCE_THREEWAY_TALK = 10;
  
  public static final int CALL_SOURCE_11 = 11;
  
  public static final int CALL_SOURCE_12 = 12;
  
  public static final int CALL_SOURCE_13 = 13;
  
  public static final int CALL_SOURCE_14 = 14;
  
  public static final int CALL_SOURCE_15 = 15;
  
  public static final int CALL_SOURCE_16 = 16;
  
  /**
   * parseTargetType produces TARGET_TYPE_OPER, TARGET_TYPE_CHANNEL or TARGET_TYPE_SKILL. It
   * returns -1, not TARGET_TYPE_NONE, when it finds no match.
   */
  public static final int TARGET_TYPE_NONE = 0;
  
  public static final int TARGET_TYPE_OPER = 1;
  
  public static final int TARGET_TYPE_CHANNEL = 2;
  
  public static final int TARGET_TYPE_SKILL = 3;
  
  /**
   * Dial results form a contiguous 0 to 12 range. Each one has a matching case in
   * describeAutoDialResult.
   */
  public static final int DIAL_RESULT_NO_TASK = 0;
  
  public static final int DIAL_RESULT_DIALING = 1;
  
  public static final int DIAL_RESULT_RINGBACK = 2;
  
  public static final int DIAL_RESULT_NO_DIAL_TONE = 3;
  
  public static final int DIAL_RESULT_BUSY = 4;
  
  public static final int DIAL_RESULT_SILENCE_AFTER_RINGBACK = 5;
  
  public static final int DIAL_RESULT_NO_SOUND = 6;
  
  public static final int DIAL_RESULT_ANSWERED = 7;
  
  public static final int DIAL_RESULT_ANSWERED_F1 = 8;
  
  public static final int DIAL_RESULT_ANSWERED_F2 = 9;
  
  public static final int DIAL_RESULT_NO_ANSWER = 10;
  
  public static final int DIAL_RESULT_FAILED = 11;
  
  public static final int DIAL_RESULT_EMPTY_NUMBER = 12;
  
  /**
   * These constants stop at 5, but describeExtStatus also has cases for 6-12, 100 and 101.
   */
  public static final int EXT_STATUS_IDLE = 0;
  
  public static final int EXT_STATUS_OFF_HOOK = 1;
  
  public static final int EXT_STATUS_RINGING = 2;
  
  public static final int EXT_STATUS_TALKING = 3;
  
  public static final int EXT_STATUS_WAIT_DIAL_TONE = 4;
  
  public static final int EXT_STATUS_DIALING = 5;
  
  /**
   * describeHookState maps exactly these two values. Any other hook value returns as its digits.
   */
  public static final int HOOK_ON = 0;
  
  public static final int HOOK_OFF = 1;
  
  /**
   * Command codes are named after their own values. Most rise in order, but CMD_401/402 and
   * CMD_300-302 sit out of sequence in the list. CMD_301 and CMD_302 share numbers with
   * CALLREC_PICKUP and CALLREC_START_REC.
   */
  public static final int CMD_0 = 0;
  
  public static final int CMD_1 = 1;
  
  public static final int CMD_2 = 2;
  
  public static final int CMD_3 = 3;
  
  public static final int CMD_401 = 401;
  
  public static final int CMD_402 = 402;
  
  public static final int CMD_4 = 4;
  
  public static final int CMD_5 = 5;
  
  public static final int CMD_6 = 6;
  
  public static final int CMD_7 = 7;
  
  public static final int CMD_8 = 8;
  
  public static final int CMD_9 = 9;
  
  public static final int CMD_10 = 10;
  
  public static final int CMD_11 = 11;
  
  public static final int CMD_12 = 12;
  
  public static final int CMD_19 = 19;
  
  public static final int CMD_20 = 20;
  
  public static final int CMD_30 = 30;
  
  public static final int CMD_31 = 31;
  
  public static final int CMD_32 = 32;
  
  public static final int CMD_33 = 33;
  
  public static final int CMD_34 = 34;
  
  public static final int CMD_35 = 35;
  
  public static final int CMD_36 = 36;
  
  public static final int CMD_37 = 37;
  
  public static final int CMD_38 = 38;
  
  public static final int CMD_40 = 40;
  
  public static final int CMD_41 = 41;
  
  public static final int CMD_42 = 42;
  
  public static final int CMD_43 = 43;
  
  public static final int CMD_44 = 44;
  
  public static final int CMD_45 = 45;
  
  public static final int CMD_50 = 50;
  
  public static final int CMD_51 = 51;
  
  public static final int CMD_52 = 52;
  
  public static final int CMD_53 = 53;
  
  public static final int CMD_54 = 54;
  
  public static final int CMD_55 = 55;
  
  public static final int CMD_56 = 56;
  
  public static final int CMD_57 = 57;
  
  public static final int CMD_58 = 58;
  
  public static final int CMD_59 = 59;
  
  public static final int CMD_60 = 60;
  
  public static final int CMD_61 = 61;
  
  public static final int CMD_62 = 62;
  
  public static final int CMD_63 = 63;
  
  public static final int CMD_64 = 64;
  
  public static final int CMD_65 = 65;
  
  public static final int CMD_66 = 66;
  
  public static final int CMD_67 = 67;
  
  public static final int CMD_68 = 68;
  
  public static final int CMD_69 = 69;
  
  public static final int CMD_300 = 300;
  
  public static final int CMD_301 = 301;
  
  public static final int CMD_302 = 302;
  
  public static final int CMD_70 = 70;
  
  public static final int CMD_71 = 71;
  
  public static final int CMD_72 = 72;
  
  public static final int CMD_73 = 73;
  
  public static final int CMD_74 = 74;
  
  public static final int CMD_75 = 75;
  
  public static final int CMD_76 = 76;
  
  public static final int CMD_77 = 77;
  
  public static final int CMD_81 = 81;
  
  public static final int CMD_82 = 82;
  
  public static final int CMD_83 = 83;
  
  public static final int CMD_84 = 84;
  
  public static final int CMD_85 = 85;
  
  public static final int CMD_86 = 86;
  
  public static final int CMD_87 = 87;
  
  public static final int CMD_88 = 88;
  
  public static final int CMD_100 = 100;
  
  public static final int CMD_105 = 105;
  
  public static final int CMD_110 = 110;
  
  public static final int CMD_111 = 111;
  
  public static final int CMD_112 = 112;
  
  public static final int CMD_120 = 120;
  
  public static final int CMD_121 = 121;
  
  public static final int CMD_122 = 122;
  
  public static final int CMD_123 = 123;
  
  public static final int CMD_124 = 124;
  
  public static final int CMD_125 = 125;
  
  public static final int CMD_126 = 126;
  
  public static final int CMD_127 = 127;
  
  public static final int CMD_128 = 128;
  
  public static final int CMD_129 = 129;
  
  public static final int CMD_132 = 132;
  
  public static final int CMD_133 = 133;
  
  public static final int CMD_134 = 134;
  
  public static final int CMD_150 = 150;
  
  public static final int CMD_151 = 151;
  
  public static final String CMD_PREFIX = "CMDS100";
  
  /**
   * Like the other static final primitives and string literals here, this is a compile-time
   * constant. Other classes copy its value when compiled, so changing it needs those classes
   * rebuilt too.
   */
  public static final int MAX_RETRY_COUNT = 500;
  
  public static String encodedKey = "3p/lc2/";
  
  /**
   * These file names and the message strings below are public, static and not final. Any code can
   * reassign them, and every reader then sees the new value. Because they are not compile-time
   * constants, they are read at runtime and not copied into callers.
   */
  public static String configFileName = "vfile.ini";
  
  public static String botConfigFileName = "bconf.ini";
  
  /**
   * Each msgCode string wraps a number in asterisks, covering 100-107 and 110-119.
   */
  public static String msgCode100 = "*100*";
  
  public static String msgCode101 = "*101*";
  
  public static String msgCode102 = "*102*";
  
  public static String msgCode103 = "*103*";
  
  public static String msgCode104 = "*104*";
  
  public static String msgCode105 = "*105*";
  
  public static String msgCode106 = "*106*";
  
  public static String msgCode107 = "*107*";
  
  public static String msgCode110 = "*110*";
  
  public static String msgCode111 = "*111*";
  
  public static String msgCode112 = "*112*";
  
  public static String msgCode113 = "*113*";
  
  public static String msgCode114 = "*114*";
  
  public static String msgCode115 = "*115*";
  
  public static String msgCode116 = "*116*";
  
  public static String msgCode117 = "*117*";
  
  public static String msgCode118 = "*118*";
  
  public static String msgCode119 = "*119*";
  
  /**
   * getStateLabel maps a state code to its constant-style name. It covers 0-9, 102-122, 206-207
   * and 301-307, including 105-108, 111 and 116-118, which have no constant in this class. Trunk
   * codes from 123 up, agent codes from 10 up and dial-out codes are not covered.
   */
  public static String getStateLabel(int stateCode) {
    switch (stateCode) {
      case 1:
        return "AGENT_GET_PHONE";
      case 2:
        return "AGENT_WAIT_DIAL_TONE";
      case 3:
        return "AGENT_WAIT_REMOTE_PICKUP";
      case 4:
        return "AGENT_TALKING";
      case 5:
        return "AGENT_WAIT_HANGUP";
      case 6:
        return "AGENT_END";
      case 7:
        return "AGENT_WAIT_AGENT_PICKUP";
      case 8:
        return "CALLAUTO_AUTO_DIAL";
      case 9:
        return "CALLAUTO_WAIT_AGENT_PICKUP";
      case 102:
        return "TRK_WAIT_DIAL_TONE";
      case 103:
        return "TRK_WAIT_REMOTE_PICKUP";
      case 104:
        return "TRK_END";
      case 105:
        return "TRK_ERR";
      case 106:
        return "TRK_WAIT_CONNECT";
      case 107:
        return "TRK_PLAY_WELCOME";
      case 108:
        return "TRK_CHECK_PLAY_WELCOME";
      case 109:
        return "TRK_PLAY_SELECT";
      case 110:
        return "TRK_CHECK_BYE";
      case 111:
        return "TRK_CHECK_REC";
      case 112:
        return "TRK_TALKING";
      case 113:
        return "TRK_WAIT_AGENT_PICKUP";
      case 114:
        return "TRK_CHECK_PLAY_SELECT";
      case 115:
        return "TRK_REC";
      case 116:
        return "TRK_NOTRK";
      case 117:
        return "TRK_CHECK_PLAY_BUSY";
      case 118:
        return "TRK_PLAY_BUSY";
      case 119:
        return "TRK_CHECK_PLAY_WAIT_MUSIC";
      case 120:
        return "TRK_PLAY_WAIT_MUSIC";
      case 121:
        return "TRK_BYE";
      case 122:
        return "TRK_EXEC_INPUT";
      case 206:
        return "CALLBACK_WAIT_DIAL_TONE";
      case 207:
        return "CALLBACK_WAIT_REMOTE_PICKUP";
      case 301:
        return "CALLREC_PICKUP";
      case 302:
        return "CALLREC_START_REC";
      case 303:
        return "CALLREC_RECORD";
      case 304:
        return "CALLREC_BYE";
      case 305:
        return "CALLREC_END";
      case 306:
        return "CALLINREC_WAIT_AGENT_PICKUP";
      case 307:
        return "CALLOUTREC_GET_PHONE";
      case 0:
        // Code 0 yields Chinese text, not a constant name. This is the same string that
        // describeState(0) and describeExtStatus(0) return.
        return "空闲";
    } 
    // Unmatched codes fall back to their decimal form, for example getStateLabel(16) returns "16"
    // and getStateLabel(-1) returns "-1".
    return String.valueOf(stateCode);
  }
  
  /**
   * getStateKey repeats every case of getStateLabel, except that code 0 returns the ASCII key
   * "IDLE". A code added to one method's switch has to be added to the other to keep the two in
   * step.
   */
  public static String getStateKey(int stateCode) {
    switch (stateCode) {
      case 1:
        return "AGENT_GET_PHONE";
      case 2:
        return "AGENT_WAIT_DIAL_TONE";
      case 3:
        return "AGENT_WAIT_REMOTE_PICKUP";
      case 4:
        return "AGENT_TALKING";
      case 5:
        return "AGENT_WAIT_HANGUP";
      case 6:
        return "AGENT_END";
      case 7:
        return "AGENT_WAIT_AGENT_PICKUP";
      case 8:
        return "CALLAUTO_AUTO_DIAL";
      case 9:
        return "CALLAUTO_WAIT_AGENT_PICKUP";
      case 102:
        return "TRK_WAIT_DIAL_TONE";
      case 103:
        return "TRK_WAIT_REMOTE_PICKUP";
      case 104:
        return "TRK_END";
      case 105:
        return "TRK_ERR";
      case 106:
        return "TRK_WAIT_CONNECT";
      case 107:
        return "TRK_PLAY_WELCOME";
      case 108:
        return "TRK_CHECK_PLAY_WELCOME";
      case 109:
        return "TRK_PLAY_SELECT";
      case 110:
        return "TRK_CHECK_BYE";
      case 111:
        return "TRK_CHECK_REC";
      case 112:
        return "TRK_TALKING";
      case 113:
        return "TRK_WAIT_AGENT_PICKUP";
      case 114:
        return "TRK_CHECK_PLAY_SELECT";
      case 115:
        return "TRK_REC";
      case 116:
        return "TRK_NOTRK";
      case 117:
        return "TRK_CHECK_PLAY_BUSY";
      case 118:
        return "TRK_PLAY_BUSY";
      case 119:
        return "TRK_CHECK_PLAY_WAIT_MUSIC";
      case 120:
        return "TRK_PLAY_WAIT_MUSIC";
      case 121:
        return "TRK_BYE";
      case 122:
        return "TRK_EXEC_INPUT";
      case 206:
        return "CALLBACK_WAIT_DIAL_TONE";
      case 207:
        return "CALLBACK_WAIT_REMOTE_PICKUP";
      case 301:
        return "CALLREC_PICKUP";
      case 302:
        return "CALLREC_START_REC";
      case 303:
        return "CALLREC_RECORD";
      case 304:
        return "CALLREC_BYE";
      case 305:
        return "CALLREC_END";
      case 306:
        return "CALLINREC_WAIT_AGENT_PICKUP";
      case 307:
        return "CALLOUTREC_GET_PHONE";
      case 0:
        return "IDLE";
    } 
    return String.valueOf(stateCode);
  }
  
  /**
   * describeState returns Chinese display text for a state code from any group. Different groups
   * can share the same text: 2, 102 and 401 give one string, and 6, 104 and 305 give another. The
   * returned text therefore does not identify the code.
   */
  public static String describeState(int stateCode) {
    // codes 301-319 belong to recording lines
    if (stateCode > 300 & stateCode < 320)
      return describeRecordState(stateCode); 
    // This switch covers agent codes 0-14 and 16, most trunk codes, callback 206-207 and dial-out
    // 401-407. Codes 111 and 123-147 get text here even though getStateLabel has no entry for most
    // of them.
    switch (stateCode) {
      case 0:
        return "空闲";
      case 1:
        return "等待坐席输入";
      case 2:
        return "等待拨号音";
      case 3:
        return "等待远端摘机";
      case 4:
        return "通话中";
      case 5:
        return "等待坐席挂机";
      case 6:
        return "结束";
      case 7:
        return "等待坐席摘机";
      case 8:
        return "自动呼叫拨号";
      case 9:
        return "自动呼叫等待坐席摘机";
      case 10:
        return "转接等待坐席摘机";
      case 11:
        return "满意度调查";
      case 12:
        return "三通等待坐席摘机";
      case 13:
        return "三方通话";
      case 14:
        return "通话保持";
      case 16:
        return "电话会议中";
      case 102:
        return "等待拨号音";
      case 103:
        return "等待远端摘机";
      case 104:
        return "结束";
      case 109:
        return "播放导航音";
      case 110:
        return "再见检查";
      case 111:
        return "留言检查";
      case 112:
        return "通话中";
      case 113:
        return "等待坐席摘机";
      case 114:
        return "检查用户输入";
      case 115:
        return "录音留言";
      case 119:
        return "播放等待音乐检查中";
      case 120:
        return "播放等待音乐";
      case 121:
        return "再见";
      case 122:
        return "执行用户输入";
      case 123:
        return "循环";
      case 124:
        return "报工号";
      case 125:
        return "报工号检查";
      case 126:
        return "安全外转等待拨号音";
      case 127:
        return "安全外转等待远程摘机";
      case 128:
        return "安全外转通话";
      case 129:
        return "满意度调查";
      case 130:
        return "满意度调查检查";
      case 131:
        return "坐席发起播放TTS";
      case 132:
        return "坐席发起播放TTS检查";
      case 133:
        return "接口调用等待";
      case 134:
        return "播放TTS";
      case 135:
        return "三方通话等待坐席摘机";
      case 136:
        return "三方通话中";
      case 137:
        return "通话保持";
      case 138:
        return "接收传真";
      case 139:
        return "接收传真检查";
      case 140:
        return "无传真通道";
      case 141:
        return "开始二次拨号";
      case 142:
        return "二次拨号";
      case 143:
        return "无外次拨号通道";
      case 144:
        return "多方电话会议";
      case 145:
        return "电话会议中";
      case 146:
        return "外转会议";
      case 147:
        return "呼出测试";
      case 150:
        return "转移";
      case 151:
        return "取消转移";
      case 152:
        return "等待转移";
      case 154:
        return "等待转移延时";
      case 155:
        return "正在检测..";
      case 156:
        return "检测到信号";
      case 206:
        return "回呼等待拨号音";
      case 207:
        return "回呼等待远端摘机";
      case 401:
        return "等待拨号音";
      case 402:
        return "等待远程摘机";
      case 403:
        return "播放导航音";
      case 404:
        return "检查用户输入";
      case 405:
        return "播放TTS";
      case 406:
        return "停顿";
      case 407:
        return "开始拨号";
    } 
    // A code with no case, such as 157 or 505, comes back as its number string.
    return String.valueOf(stateCode);
  }
  
  /**
   * describeRecordState is package-private and reached from describeState for codes 301 to 319. It
   * names 301-307. Its 307 text is the same string describeState returns for 1.
   */
  static String describeRecordState(int stateCode) {
    switch (stateCode) {
      case 301:
        return "摘机";
      case 302:
        return "开始录音";
      case 303:
        return "录音";
      case 304:
        return "再见";
      case 305:
        return "结束";
      case 306:
        return "等待坐席摘机";
      case 307:
        return "等待坐席输入";
    } 
    // Codes 308 to 319 end here as digits, since describeState does not retry them in its own
    // switch.
    return String.valueOf(stateCode);
  }
  
  /**
   * Cases 5 and 9 fall through to the same fax text, so describeLineType(9) and
   * describeLineType(5) are equal. 15 and 16 return the protocol names H323 and SIP.
   */
  public static String describeLineType(int linetype) {
    switch (linetype) {
      case 0:
        return "外线";
      case 1:
        return "内线";
      case 2:
        return "录音通道";
      case 5:
      case 9:
        return "传真";
      case 15:
        return "H323";
      case 16:
        return "SIP";
    } 
    return String.valueOf(linetype);
  }
  
  /**
   * describeExtStatus handles more values than the EXT_STATUS constants define: 0-12 plus 100 and
   * 101. Anything else, such as 13, returns "13".
   */
  public static String describeExtStatus(int exstatus) {
    switch (exstatus) {
      case 0:
        return "空闲";
      case 1:
        return "摘机";
      case 2:
        return "振铃";
      case 3:
        return "通话";
      case 4:
        return "等待拨号音";
      case 5:
        return "拨号";
      case 6:
        return "等待拨号结果";
      case 7:
        return "挂起";
      case 8:
        return "断线";
      case 9:
        return "等待被叫摘机";
      case 10:
        return "内部状态";
      case 11:
        return "通道不可用";
      case 12:
        return "呼出锁定";
      case 100:
        return "无信号音";
      case 101:
        return "有信号音";
    } 
    return String.valueOf(exstatus);
  }
  
  /**
   * The match uses String.equals, so it is case-sensitive and exact. "oper" gives 1, "ch" gives 2
   * and "skill" gives 3, while "Skill", " ch" or an empty string give -1. A null argument returns
   * -1 before any comparison, so it never throws.
   */
  public static int parseTargetType(String targetType) {
    if (targetType == null)
      return -1; 
    if (targetType.equals("oper"))
      return 1; 
    if (targetType.equals("ch"))
      return 2; 
    if (targetType.equals("skill"))
      return 3; 
    return -1;
  }
  
  /**
   * Sources 9 and 10 return the same text, so the description cannot tell them apart. Source 0
   * (CALL_SOURCE_NONE) has no case and returns "0".
   */
  public static String describeCallSource(int callsource) {
    switch (callsource) {
      case 1:
        return "外部呼入";
      case 2:
        return "手工呼出";
      case 3:
        return "网站回呼";
      case 4:
        return "自动呼出";
      case 5:
        return "转接外线";
      case 6:
        return "内线被呼";
      case 7:
        return "IP接入";
      case 8:
        return "批量外呼";
      case 9:
        return "三方通话";
      case 10:
        return "三方通话";
    } 
    return String.valueOf(callsource);
  }
  
  /**
   * Hook state 0 and 1 line up with HOOK_ON and HOOK_OFF. A value such as 2 returns "2".
   */
  public static String describeHookState(int hookstate) {
    switch (hookstate) {
      case 0:
        return "挂机";
      case 1:
        return "摘机";
    } 
    return String.valueOf(hookstate);
  }
  
  /**
   * Each case from 0 to 12 lines up one-to-one with a DIAL_RESULT constant, and the texts are
   * longer Chinese descriptions of the dial outcome. A result of 13 or above, or a negative one,
   * returns its digits.
   */
  public static String describeAutoDialResult(int result) {
    switch (result) {
      case 0:
        return "没有自动拨号任务";
      case 1:
        return "正在自动拨号";
      case 2:
        return "发送完被叫号码后检测到了回铃音";
      case 3:
        return "没有拨号音，自动拨号失败";
      case 4:
        return "被叫用户忙，自动拨号结束";
      case 5:
        return "模拟外线通道拨号结束并收到回铃音后出现无声，自动拨号结束";
      case 6:
        return "模拟外线通道拨号结束后在指定时间内没有检测到任何声音，自动拨号结束";
      case 7:
        return "被叫用户摘机，自动拨号结束";
      case 8:
        return "被叫用户摘机且收到频率F1的声音（模拟外线通道），自动拨号结束";
      case 9:
        return "被叫用户摘机且收到频率F2的声音（模拟外线通道），自动拨号结束";
      case 10:
        return "无人接听，自动拨号失败";
      case 11:
        return "自动拨号失败";
      case 12:
        return "空号，自动拨号结束";
    } 
    return String.valueOf(result);
  }
  
  /**
   * Modes 1-13 line up with the TRANSFER_MODE constants. 14 and 15 have text but no constant in
   * this class, and 15 returns the same text as 3. describeTransferMode(16) returns "16".
   */
  public static String describeTransferMode(int mode) {
    switch (mode) {
      case 1:
        return "监听";
      case 2:
        return "转分机";
      case 3:
        return "通话保持";
      case 4:
        return "转外线(立即)";
      case 5:
        return "转外线(安全)";
      case 6:
        return "转外线(通话)";
      case 7:
        return "转外线(回退)";
      case 8:
        return "强插";
      case 9:
        return "强拆";
      case 10:
        return "TTS播放坐席等待";
      case 11:
        return "转入流程坐席等待";
      case 12:
        return "转入流程坐席不等待";
      case 13:
        return "TTS播放坐席不等待";
      case 14:
        return "三方通话";
      case 15:
        return "通话保持";
    } 
    return String.valueOf(mode);
  }
}
