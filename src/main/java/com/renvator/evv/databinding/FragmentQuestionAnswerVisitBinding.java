/*
 * Wraps the question-answer visit layout in a typed object. Either inflate overload expands
 * R.layout.fragment_question_answer_visit and hands the root to bind. bind looks up the expandable
 * question list by id and fails at once if it is absent. Callers then reach the list and the
 * LinearLayout root through the binding's final fields.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentQuestionAnswerVisitBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ExpandableListView listViewQuestions;

  private FragmentQuestionAnswerVisitBinding(@NonNull LinearLayout rootView,
      @NonNull ExpandableListView listViewQuestions) {
    this.rootView = rootView;
    this.listViewQuestions = listViewQuestions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQuestionAnswerVisitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQuestionAnswerVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // done by hand below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_question_answer_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQuestionAnswerVisitBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets a failed lookup record its id and jump straight to the error path. A
    // successful lookup returns from inside the block, so the throw below runs only on failure.
    missingId: {
      ExpandableListView listViewQuestions = ViewBindings.findChildViewById(rootView, R.id.list_view_questions);
      if (listViewQuestions == null) {
        id = R.id.list_view_questions;
        break missingId;
      }
      return new FragmentQuestionAnswerVisitBinding((LinearLayout) rootView, listViewQuestions);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
