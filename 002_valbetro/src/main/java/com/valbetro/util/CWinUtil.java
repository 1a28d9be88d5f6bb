/*
 * Bridges Java to a native library loaded once, in the static initializer, from
 * SysPara.baseRealParentPath plus "runenv/CWinUtil.dll". Each public wrapper passes an RO to its
 * native method and returns that int, and sPrint first encodes its text as a zero-terminated GBK
 * byte string.
 */
package com.valbetro.util;

import com.valbetro.qo.util.SysPara;

import org.apache.log4j.Logger;

public class CWinUtil
{
	static Logger logger = Logger.getLogger(CWinUtil.class.getName());
	/**
	 * One byte, zero by default, appended after encoded text to end the string handed to native
	 * code.
	 */
	byte[] terminator = new byte[1];
		static int loaded=0;

		
		public native int getLastErrC(RO target);

		public native int sprintC(byte[] paramString);

		public native int getMemCPUC(RO target);

		public native int getAllDriveInfoC(RO target);

		public native int getWinPathC(RO target);

		public native int getWinSystemPathC(RO target);

		static
		{
			loaded = 0;
			Exception e = null;
			// Load errors are only logged, so class setup completes either way; a native method
			// called after a failed load throws UnsatisfiedLinkError.
			try {
				System.load(SysPara.baseRealParentPath + "runenv/" + "CWinUtil.dll");
			}
			catch (Exception localException) {
				logger.error("CWinUtil.DLL load failed" + localException);
			}
			catch (UnsatisfiedLinkError localError) {
				logger.error("CWinUtil.DLL load failed" + localError);
			}

			loaded = 1;
		}

		/**
		 * Appends the terminator after the GBK bytes, so "ab" becomes 3 bytes; an encoding error
		 * is printed and null is returned.
		 */
		private byte[] toGbkBytes(String srcstr)
		{
			byte[] data = (byte[])null;
			try {
				byte[] ret1 = srcstr.getBytes("gbk");
				data = new byte[ret1.length + this.terminator.length];
				System.arraycopy(ret1, 0, data, 0, ret1.length);
				System.arraycopy(this.terminator, 0, data, ret1.length, this.terminator.length);
			}
			catch (Exception e) {
				System.out.println("error" + e);
			}
			return data;
		}

		private byte[] toGbkBytesAlt(String srcstr)
		{
			byte[] data = (byte[])null;
			try {
				byte[] ret1 = srcstr.getBytes("gbk");
				data = new byte[ret1.length + this.terminator.length];
				System.arraycopy(ret1, 0, data, 0, ret1.length);
				System.arraycopy(this.terminator, 0, data, ret1.length, this.terminator.length);
			}
			catch (Exception e) {
				System.out.println("error" + e);
			}
			return data;
		}

		public int getMemCPU(RO ro) {
			return getMemCPUC(ro);
		}

		public int getLastErr(RO ro) {
			return getLastErrC(ro);
		}

		public int getWinPath(RO ro) {
			return getWinPathC(ro);
		}

		public int getWinSystemPath(RO ro) {
			return getWinSystemPathC(ro);
		}

		public int getAllDriveInfo(RO ro) {
			return getAllDriveInfoC(ro);
		}

		public int sPrint(String str) {
			byte[] b = toGbkBytesAlt(str);
			int ret = sprintC(b);
			// On a negative result, getLastErr fills a fresh RO whose getStr1() text is logged;
			// ret is still returned unchanged.
			if (ret < 0) {
				RO tmp = new RO();
				getLastErr(tmp);
				logger.error("sprint err [" + tmp.getStr1() + "]");
			}
			return ret;
		}

}
