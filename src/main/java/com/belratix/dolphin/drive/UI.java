package com.belratix.dolphin.drive;

public class UI {
}
