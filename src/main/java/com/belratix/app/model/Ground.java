package com.belratix.app.model;

import com.belratix.dolphin.model.*;
import com.belratix.app.model.*;

public class Ground {
}
