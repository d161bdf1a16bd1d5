/*
 * Wraps a single nullable RouteOffer, so a check may carry no offer.
 */
package com.example.barcodescanner.license

data class RouteCheck(val offer: RouteOffer?)
