package com.belratix.dolphin.drive;

public class FarmPoint {
}
