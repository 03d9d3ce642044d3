package com.belratix.dolphin.drive;

public class FarmPointUtil {
}
