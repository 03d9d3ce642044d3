package com.belratix.dolphin.view;

public class GroundTileDriveStar {
}
