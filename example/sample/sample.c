#include <stdio.h>

int main(void) {
    int count = 3;
    for (int i = 0; i < count; i++) {
        printf("%d\n", count * i);
    }
    return count;
}
