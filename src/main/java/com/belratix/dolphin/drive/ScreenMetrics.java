package com.belratix.dolphin.drive;

public class ScreenMetrics {
}
