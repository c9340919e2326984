package com.renvator.evv.composables.visit.visit_started
