package com.example.barcodescanner.license

/** Which Pro plan a licence belongs to. */
enum class ProPlan { MONTHLY, YEARLY }
