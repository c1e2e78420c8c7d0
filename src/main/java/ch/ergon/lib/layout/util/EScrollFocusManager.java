/*
 * Scrolls the nearest enclosing JScrollPane so that a component whose top-left corner lies outside
 * the visible view is brought to about the middle of it. A corner already inside the view causes
 * no scrolling.
 */
package ch.ergon.lib.layout.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

//--------------------------------------------------------------------------
/**
* Scrolls the enclosing <code>JScrollPane</code> so that a component becomes visible.
*/
public class EScrollFocusManager {
  public static void makeVisible(JComponent component) {
    Component scrollParent = component.getParent();
    // Walks up the parents to the nearest JScrollPane; without one the method does nothing.
    while (scrollParent != null && !(scrollParent instanceof JScrollPane)) {
      scrollParent = scrollParent.getParent();
    };
    if (!(scrollParent instanceof JScrollPane)) {
      return; 
    };
    JScrollPane scrollPane = (JScrollPane)scrollParent;
    // Both positions are taken on screen, so the components must be showing; their difference is
    // the component's corner relative to the scroll pane.
    Point parentPosition = scrollPane.getLocationOnScreen();
    Point componentPosition = component.getLocationOnScreen();
    int relX = componentPosition.x - parentPosition.x;
    int relY = componentPosition.y - parentPosition.y;
    JViewport viewport = scrollPane.getViewport();
    Rectangle visibleRect = viewport.getViewRect();
    int deltaX = 0;
    int deltaY = 0;
    // With a view 200 wide, relX 250 gives deltaX 250-200+100 = 150 and relX -30 gives -30-100 =
    // -130; both bring the corner to about 100, the middle of the view.
    if (relX > visibleRect.width) {
      deltaX = relX - visibleRect.width + visibleRect.width / 2;
    } else if (relX < 0) {
      deltaX = relX - visibleRect.width / 2;
    };
    if (relY > visibleRect.height) {
      deltaY = relY - visibleRect.height + visibleRect.height / 2;
    } else if (relY < 0) {
      deltaY = relY - visibleRect.height / 2;
    };
    if (deltaX != 0 || deltaY != 0) {
      // only move if absolutly necessary, and never past the edges of the view
      Dimension viewSize = viewport.getViewSize();
      int x = Math.max(0,Math.min(visibleRect.x + deltaX,viewSize.width - visibleRect.width));
      int y = Math.max(0,Math.min(visibleRect.y + deltaY,viewSize.height - visibleRect.height));
      viewport.setViewPosition(new Point(x,y));
    };
  };
};
