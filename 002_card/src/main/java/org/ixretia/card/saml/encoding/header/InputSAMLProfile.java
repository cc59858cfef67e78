/*
 * Holds the DOM elements of assertions read from incoming headers in a growable array, in the
 * order they were added.
 */
package org.ixretia.card.saml.encoding.header;

import org.w3c.dom.Element;

public class InputSAMLProfile {

   private static final int ASSERT_INIT_SIZE = 1;
   int assertCount = 0;
   Element[] domAssertions;

   InputSAMLProfile() {
      this.domAssertions = new Element[ASSERT_INIT_SIZE];
   }

   /**
    * Callers pass a positive size, because growth doubles the current length.
    */
   InputSAMLProfile(int initSize) {
      this.domAssertions = new Element[initSize];
   }

   public int getAssertionCount() {
      return this.assertCount;
   }

   public Element getDOMAssertion(int position) {
      if (position >= this.assertCount || position < 0) {
         return null;
      }
      return this.domAssertions[position];
   }

   public void addDOMAssertion(Element element) {
      Element[] newArr;
      if (element == null) {
         return;
      }
      // A full array doubles: from capacity 1, the second add grows it to 2 and the third to 4.
      // Null elements are ignored and are not counted.
      if (this.assertCount == this.domAssertions.length) {
         newArr = new Element[this.assertCount * 2];
         System.arraycopy(this.domAssertions, 0, newArr, 0, this.assertCount);
         this.domAssertions = newArr;
      }
      this.domAssertions[this.assertCount] = element;
      this.assertCount += 1;
   }
}
