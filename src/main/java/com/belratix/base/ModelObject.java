package com.belratix.base;

/**
 * Base of the model classes that ModelObjectManager builds from server JSON by their "type" name.
 */
public class ModelObject {
}
