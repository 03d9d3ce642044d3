package com.belratix.dolphin.model;

import com.belratix.dolphin.model.*;
import com.belratix.app.model.*;

public class ReceivedGiftItem {
}
