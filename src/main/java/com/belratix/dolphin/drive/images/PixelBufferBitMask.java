package com.belratix.dolphin.drive.images;

public class PixelBufferBitMask {
}
