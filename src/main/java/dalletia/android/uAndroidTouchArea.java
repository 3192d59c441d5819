/*
 * Tracks which touch pointers are holding a rectangular screen area and where the earliest of them
 * is. The constructor rounds the float rectangle to integer bounds, inclusive at the left and top
 * and exclusive at the right and bottom. onTouchEvent drops pointers missing from the event, adds
 * one that goes down inside the area, removes one that goes up, then takes the position from the
 * earliest held pointer, which may have moved outside. The getters report that position as
 * absolute, relative to the top-left corner, or scaled to -1..1.
 */
package dalletia.android;

import android.view.MotionEvent;

class uAndroidTouchArea
{
  private static final String TAG = "dalletia";
  
  private static final int MAX_POINTERS = 32;
  
  /**
   * Ids in the order they were pressed, up to MAX_POINTERS; further presses are ignored.
   */
  private int[]  pointerIds = new int[MAX_POINTERS];
  private int    pointerCount;
  private int    x1, y1;
  private int    x2, y2;
  private int    x, y;
   
  uAndroidTouchArea(float x, float y, float w, float h)
  {
    this.x1 = (int)(x + 0.5f);
    this.y1 = (int)(y + 0.5f);
    this.x2 = (int)(x + w + 0.5f);
    this.y2 = (int)(y + h + 0.5f);
    // Before any touch the position is the top-left corner, so the signed values read -1.
    this.x = this.x1;
    this.y = this.y1;
    this.pointerCount = 0;
  }
  
  void onTouchEvent(MotionEvent event)
  {
    int i, j;
    int id;
    
    {
      // Keeps only ids still present in this event, in their original order, so pointers that
      // vanished without an up event are dropped.
      int rc = 0;
      
      for (i = 0; i < pointerCount; i++)
      {
        for (j = event.getPointerCount() - 1; j >= 0; j--)
          if (pointerIds[i] == event.getPointerId(j))
            break;
        
        if (j >= 0)
          pointerIds[rc++] = pointerIds[i];
      }
      
      pointerCount = rc;
    }
    
    switch (event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        int x = (int)(event.getX(event.getActionIndex()) + 0.5);
        int y = (int)(event.getY(event.getActionIndex()) + 0.5);
        if (x >= x1 && x < x2 && y>= y1 && y < y2)
        {
          id = event.getPointerId(event.getActionIndex());
          for (i = pointerCount - 1; i >= 0; i--)
           if (pointerIds[i] == id)
             break;
          // An id already held is not added twice.
          if (i < 0 && pointerCount < MAX_POINTERS)
            pointerIds[pointerCount++] = id;
        }
        break;
        
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        id = event.getPointerId(event.getActionIndex());
        for (i = pointerCount - 1; i >= 0; i--)
         if (pointerIds[i] == id)
           break;
        // Shifts later ids down over the removed one, keeping press order.
        if (i >= 0)
          for (pointerCount--; i < pointerCount; i++)
            pointerIds[i] = pointerIds[i + 1];
        break;
    }
    
    // The position changes only while pressed, so after release it keeps the last value.
    if (pointerCount > 0)
    {
      for (j = event.getPointerCount() - 1; j >= 0; j--)
        if (pointerIds[0] == event.getPointerId(j))
          break;
      
      if (j >= 0)
      {
        this.x = (int)(event.getX(j) + 0.5);
        this.y = (int)(event.getY(j) + 0.5);
      }
    }
  }
  
  int getAbsX() { return x; }
  int getAbsY() { return y; }
  
  int getRelX() { return x - x1; }
  int getRelY() { return y - y1; }
  
  float getUnifiedSignedX()
  {
    // Maps x1..x2 onto -1..1 and clamps for pointers outside the area. Example: x1 = 100, x2 =
    // 300, x = 250 gives 300/200 - 1 = 0.5.
    float r = (float)((x - x1) * 2) / (x2 - x1) - 1.0f;
    if (r < -1.0f) r = -1.0f;
    if (r > +1.0f) r = +1.0f;
    return r;
  }
  
  float getUnifiedSignedY()
  {
    float r = (float)((y - y1) * 2) / (y2 - y1) - 1.0f;
    if (r < -1.0f) r = -1.0f;
    if (r > +1.0f) r = +1.0f;
    return r;
  }
  
  boolean isPressed() { return pointerCount > 0; }
}
