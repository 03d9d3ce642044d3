package com.belratix.app.view;

public class AvatarDriveStar {
}
