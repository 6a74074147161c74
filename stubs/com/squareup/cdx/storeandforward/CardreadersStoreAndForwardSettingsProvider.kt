// Stand-in for Square's card-reader library (cdx store-and-forward settings); MockReader only stubs it.
package com.squareup.cdx.storeandforward

interface CardreadersStoreAndForwardSettingsProvider
