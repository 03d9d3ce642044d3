package com.belratix.dolphin.drive;

public class Primitive {
}
