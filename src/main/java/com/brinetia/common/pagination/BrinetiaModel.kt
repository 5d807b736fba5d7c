package com.brinetia.common.pagination

import java.io.Serializable

/**
 * Base class for the app's serializable models.
 */
abstract class BrinetiaModel : Serializable
