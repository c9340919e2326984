package com.renvator.evv.viewmodels

import com.google.gson.reflect.TypeToken
import com.renvator.evv.models.PayerRelation

// Gson type used by [VisitStartedViewModel.loadTasks] to read the stored payer relations.
class PayerRelationListType : TypeToken<List<PayerRelation>>()
