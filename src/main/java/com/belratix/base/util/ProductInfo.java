package com.belratix.base.util;

import com.belratix.dolphin.model.*;
import com.belratix.app.model.*;

public class ProductInfo {
}
