/*
 * Builds a real RecyclerView with three bare rows wrapped in GeneratorViewHolder, lays it out,
 * clicks one row and checks the event sent on the default EventBus. The test registers itself as
 * the subscriber, and onEvent records each position it receives. It unregisters after each test
 * because the bus is a process-wide singleton.
 */
package com.dorrifen.dorrifen.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrifen.dorrifen.event.GeneratorSelectedEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A click on a generator row posts its position. */
@RunWith(RobolectricTestRunner.class)
public class GeneratorViewHolderTest {

  /**
   * Filled by onEvent; the assertion expects exactly one entry after the click.
   */
  private final List<Integer> positions = new ArrayList<>();

  /**
   * EventBus finds this by its onEvent name and runs it on the posting thread, so the position is
   * recorded before performClick returns.
   */
  public void onEvent(GeneratorSelectedEvent e) {
    positions.add(e.getPosition());
  }

  @After
  public void tearDown() {
    // Without this the singleton bus keeps this test instance and would keep delivering to it in
    // later tests.
    EventBus.getDefault().unregister(this);
  }

  @Test
  public void rowClickPostsItsPosition() {
    final Context context = RuntimeEnvironment.getApplication();
    RecyclerView list = new RecyclerView(context);
    list.setLayoutManager(new LinearLayoutManager(context));
    list.setAdapter(new RecyclerView.Adapter<GeneratorViewHolder>() {
      @Override
      public GeneratorViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        LinearLayout row = new LinearLayout(context);
        // Rows are given a height so all three, 150 px in total, fit in the 500 px list and each
        // gets a holder.
        row.setMinimumHeight(50);
        // The holder is given bare views; binding does nothing, so only its click handling is
        // exercised.
        return new GeneratorViewHolder(row, new TextView(context), new ImageView(context));
      }

      @Override
      public void onBindViewHolder(GeneratorViewHolder holder, int position) {}

      @Override
      public int getItemCount() {
        return 3;
      }
    });
    // Measuring and laying out with exact sizes makes the layout manager create and attach the
    // rows; before this no holder exists, and the lookup at the click would return null.
    list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 100, 500);
    // Registered just before the click, so only the event from that click reaches the list.
    EventBus.getDefault().register(this);

    list.findViewHolderForAdapterPosition(2).itemView.performClick();

    // Row 2 was clicked, so the single recorded position must be its adapter position, 2.
    assertEquals(List.of(2), positions);
  }
}
