/* Sample trigger program: the host calls it after each event on the table. */
#include <stdio.h>

int main(int argc, char *argv[])
{
    printf("ORDERS changed\n");
    return 0;
}
